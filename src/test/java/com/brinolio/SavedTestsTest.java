/*
 * Drives the saved-tests page end to end under Robolectric. Each test opens the database, sets
 * premium through the fixture, starts the activity on page 2 and saves the measurement, then
 * writes FLAC parts where audio is needed. It loads the test either through the chooser dialog or
 * quietly by id. Loading and calibration finish in the background, so every check of loaded data
 * goes through until. The tests cover rate calibration from audio, switching diagram types, the
 * toolbar and zoom controls, restoring state after recreation, and what an unpaid user is refused.
 */
package com.brinolio;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.brinolio.views.ScrollingPaperView;

import app.measure.MeasurementChooserFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import static com.brinolio.SavedTestFixture.FRAME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 9: page 2, the saved tests.
 */
@RunWith(RobolectricTestRunner.class)
public class SavedTestsTest
{
    /**
     * Throws ClassCastException if the id belongs to a view that is not a TextView.
     */
    private static String text(View root, int id)
    {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void chooserLoadsATestAndCalibratesItsRateFromTheFirstPart() throws Exception
    {
        ClockDatabase db = TestDatabase.reopen();
        SavedTestFixture.premium(true);
        ActivityController<BeatErrorActivity> controller = SavedTestFixture.startOnSavedTests();
        long id = SavedTestFixture.saveMeasurement(db);
        File dir = TPApp.getInstance().getPreferredSoundDir();
        // 160 frames is 655360 samples, about 14.9 s at 44100 Hz, enough beats to calibrate on.
        short[] signal = SavedTestFixture.ticks(160);
        // The rate is in the first part; the silent later parts alone would not calibrate.
        SavedTestFixture.encode(new File(dir, "tick_0.flac"), signal, 0, signal.length);
        // Parts 1 to 3 are a single frame of zeros each.
        for (int part = 1; part < 4; part++)
        {
            SavedTestFixture.encode(new File(dir, "tick_" + part + ".flac"), new short[FRAME], 0, FRAME);
        }

        ShowTestFragment page = SavedTestFixture.page(controller.get());
        page.getView().findViewById(R.id.open_saved_test).performClick();
        // The chooser fragment is added asynchronously, so it is polled for by its tag.
        SavedTestFixture.until(() -> page.getChildFragmentManager().findFragmentByTag("load_measurement") != null);
        Dialog chooser = ((MeasurementChooserFragment) page.getChildFragmentManager()
                .findFragmentByTag("load_measurement")).getDialog();
        ListView list = chooser.findViewById(R.id.list);
        // The list is filled asynchronously; the one saved measurement gives one row.
        SavedTestFixture.until(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("first test", text(row, R.id.text1));
        assertEquals(View.VISIBLE, row.findViewById(R.id.text3).getVisibility());
        assertEquals(controller.get().getString(R.string.audio_data_is_available), text(row, R.id.text3));
        // Clicking the row loads that measurement into the page.
        list.performItemClick(row, 0, list.getItemIdAtPosition(0));

        View view = page.getView();
        // The info line starts with the manufacturer and the model, each followed by two spaces.
        SavedTestFixture.until(() -> text(view, R.id.opened_saved_test_info).startsWith("Omega  Speedmaster  "));
        TPApp app = TPApp.getInstance();
        // The readouts show the second, last sample: 2.5, 1.5 and 290.
        assertEquals(app.getSecondsFormat().format(2.5f), text(view, R.id.beat_error_view));
        assertEquals(app.getMsFormat().format(1.5f), text(view, R.id.abfallfehler_view));
        assertEquals(app.getDegreeFormat().format(290), text(view, R.id.balance_amplitude));
        assertEquals(2, page.seriesForType(0).size());
        // The readouts follow the scrolled time: an exact hit is its own sample, a miss the next.
        assertEquals(280, page.amplitudeAt(0));
        // At 0 ms the first sample is an exact hit (2.0); 500 ms falls between 0 and 1000, so the
        // next sample at 1000 ms gives 1.5.
        assertEquals(2.0f, page.beatErrorAt(0), 0f);
        assertEquals(1.5f, page.abfallfehlerAt(500), 0f);

        // Frequency 0 was stored: the rate comes from the FLAC and is stored.
        SavedTestFixture.until(() -> db.getMeasurement(id).getAsFloat("frequency") != 0f);
        // 5.0 within 0.05 matches the 5 beats a second that ticks produces.
        assertEquals(5.0f, db.getMeasurement(id).getAsFloat("frequency"), 0.05f);
        assertEquals(290, (int) db.getMeasurement(id).getAsInteger("amplitude"));
        float rate = db.getMeasurement(id).getAsFloat("frequency");
        // The display shows beats per hour: a rate of 5.0 gives round(5.0 * 3600) = 18000.
        SavedTestFixture.until(() -> text(view, R.id.frequency).equals(app.getBphFormat().format(Math.round(rate * 3600))));
    }

    /**
     * Loads by id without the chooser and returns once the info line shows the clock.
     */
    private static ShowTestFragment loaded(ActivityController<BeatErrorActivity> controller, long id) throws Exception
    {
        ShowTestFragment page = SavedTestFixture.page(controller.get());
        page.loadMeasurementQuietly(id);
        SavedTestFixture.until(() -> text(page.getView(), R.id.opened_saved_test_info).startsWith("Omega  Speedmaster  "));
        return page;
    }

    @Test
    public void waveformDiagramTypesToolbarAndRecreation() throws Exception
    {
        ClockDatabase db = TestDatabase.reopen();
        SavedTestFixture.premium(true);
        ActivityController<BeatErrorActivity> controller = SavedTestFixture.startOnSavedTests();
        long id = SavedTestFixture.saveMeasurement(db);
        // A nonzero rate is stored before loading.
        db.setFrequency(id, 5f);
        File dir = TPApp.getInstance().getPreferredSoundDir();
        short[] signal = SavedTestFixture.ticks(5);
        // The split falls at 3 * FRAME = 12288: part 0 holds frames 0 to 2 and part 1 holds frames
        // 3 and 4.
        SavedTestFixture.encode(new File(dir, "tick_0.flac"), signal, 0, 3 * FRAME);
        SavedTestFixture.encode(new File(dir, "tick_1.flac"), signal, 3 * FRAME, 5 * FRAME);
        ShowTestFragment page = loaded(controller, id);
        View view = page.getView();

        ((Spinner) view.findViewById(R.id.diagram_type_spinner)).setSelection(2);
        // The spinner choice is observed through the stored preference rather than the view.
        SavedTestFixture.until(() -> TPApp.getInstance().getPrefs().getInt("main_view_type", 0) == 2);
        ScrollingPaperView.PeakDataSource wave = (ScrollingPaperView.PeakDataSource) page.seriesForType(2);
        // The waveform spans both parts: 5 * 4096 = 20480 samples.
        assertEquals(5 * FRAME, ((ScrollingPaperView.DataSource) wave).size());
        // Across the two parts, the peaks are the recorded samples.
        short[] expected = Arrays.copyOfRange(signal, 3 * FRAME - 100, 3 * FRAME + 101);
        // 200 buckets over 200 samples give one peak per sample, so the 201 values around 12288
        // equal the raw samples across the part boundary.
        SavedTestFixture.until(() -> Arrays.equals(expected, wave.getPeaks(3 * FRAME - 100, 3 * FRAME + 100, 200)));
        ((Spinner) view.findViewById(R.id.diagram_type_spinner)).setSelection(1);
        SavedTestFixture.until(() -> TPApp.getInstance().getPrefs().getInt("main_view_type", 0) == 1);
        // The readouts still follow a scroll of the chart after the type changed.
        ((TextView) view.findViewById(R.id.beat_error_view)).setText("");
        SystemClock.sleep(100);
        view.findViewById(R.id.paper).scrollBy(1, 0);
        assertFalse(text(view, R.id.beat_error_view).isEmpty());

        // Two clicks hide the toolbar and then show it again.
        view.findViewById(R.id.toggleToolbar).performClick();
        assertEquals(View.GONE, view.findViewById(R.id.ticko_toolbar).getVisibility());
        view.findViewById(R.id.toggleToolbar).performClick();
        assertEquals(View.VISIBLE, view.findViewById(R.id.ticko_toolbar).getVisibility());
        // One click switches the direction icon to the down arrow.
        view.findViewById(R.id.direction).performClick();
        assertEquals(R.drawable.ic_keyboard_arrow_down_black_24dp,
                shadowOf(((ImageButton) view.findViewById(R.id.direction)).getDrawable()).getCreatedFromResId());
        view.findViewById(R.id.time_axis).performClick();
        SavedTestFixture.until(() -> page.getChildFragmentManager().findFragmentByTag("zoom_time") != null);
        DialogFragment zoom = (DialogFragment) page.getChildFragmentManager().findFragmentByTag("zoom_time");
        // One plus step sets the stored x-axis scale to 2.
        zoom.getDialog().findViewById(R.id.plus).performClick();
        assertEquals(2f, TPApp.getInstance().getPrefs().getFloat("main_x_axis_scale", 0), 0f);

        // Recreation builds a new activity and fragment; the checks below expect the loaded test,
        // diagram type 1 and the down arrow to come back.
        controller.recreate();
        ShowTestFragment again = SavedTestFixture.page(controller.get());
        assertTrue(again != page);
        SavedTestFixture.until(() -> text(again.getView(), R.id.opened_saved_test_info).startsWith("Omega  Speedmaster  "));
        assertEquals(1, ((Spinner) again.getView().findViewById(R.id.diagram_type_spinner)).getSelectedItemPosition());
        assertEquals(R.drawable.ic_keyboard_arrow_down_black_24dp,
                shadowOf(((ImageButton) again.getView().findViewById(R.id.direction)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void unpaidGetsNoWaveformAndNoPremiumReadouts() throws Exception
    {
        ClockDatabase db = TestDatabase.reopen();
        SavedTestFixture.premium(false);
        ActivityController<BeatErrorActivity> controller = SavedTestFixture.startOnSavedTests();
        long id = SavedTestFixture.saveMeasurement(db);
        db.setFrequency(id, 5f);
        View view = loaded(controller, id).getView();
        // Without premium, these two readouts show "-".
        assertEquals("-", text(view, R.id.abfallfehler_view));
        assertEquals("-", text(view, R.id.balance_amplitude));
        assertEquals(View.VISIBLE, view.findViewById(R.id.get_pro_upgrade).getVisibility());

        Spinner types = view.findViewById(R.id.diagram_type_spinner);
        // Selecting the waveform is refused with a toast, and both the stored type and the spinner
        // go back to 0.
        types.setSelection(2);
        SavedTestFixture.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(controller.get().getString(R.string.waveform_is_premium_only), ShadowToast.getTextOfLatestToast());
        SavedTestFixture.until(() -> TPApp.getInstance().getPrefs().getInt("main_view_type", -1) == 0);
        assertEquals(0, types.getSelectedItemPosition());
    }
}
