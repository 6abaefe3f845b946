/*
 * Runs the measure page, page 0 of the main activity, under Robolectric with the shadow
 * AudioRecord fed by TickSource, a synthetic watch signal, and checks start and stop, the shown
 * results, the stored rows and files, permission handling, premium limits, spinners, dialogs and
 * receivers. open() builds the activity, optionally with a purchase reported by the test billing
 * client, and keeps the page; measurement() finds the child fragment that runs the recording.
 * Recording runs on another thread, so waitFor polls with real sleeps and idles the main looper
 * between polls. reset() stops a running measurement and clears the audio source so no recording
 * continues into the next test.
 */
package com.brinolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioRecord;
import android.os.BatteryManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.brinolio.flac.FlacFileUtils;
import com.brinolio.process.AudioRecordProcess;
import com.brinolio.views.HebewinkelFragment;
import com.brinolio.views.ScrollingPaperView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.measure.BeatTestFragment;
import app.measure.MeasurementFiles;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Issue 7: page 0, the measure page, used in the running app with a synthetic watch on the
 * microphone.
 */
@RunWith(RobolectricTestRunner.class)
public class MeasurePageTest
{
    /**
     * 18000 bph at 44.1 kHz, 10 s/d fast, odd beats 2 ms late, 280° at a 52° lift angle, in noise;
     * silence after the given time.
     */
    static final class TickSource implements ShadowAudioRecord.AudioRecordSource
    {
        /**
         * One beat at 18000 bph is 5 beats a second, 44100 / 5 = 8820 samples; running 10 s/d fast
         * shortens it by the factor 1 - 10/86400.
         */
        static final double PERIOD = 8820 * (1 - 10 / 86400.0);
        /**
         * The sample gap between a beat's two bursts, the time the balance spends crossing the 52°
         * lift at 280° amplitude: 8820/π × asin(52/560), with 560 the full 2 × 280° swing, about
         * 261 samples.
         */
        static final double LIFT = 8820 / Math.PI * Math.asin(52 / 560.0);
        /**
         * A fixed seed makes the noise, and so the measured results, the same on every run.
         */
        private final Random noise = new Random(7);
        /**
         * Signal length in samples; reads past it return silence.
         */
        private final long length;
        /**
         * Written by the recording thread and read by the test thread in waitFor, hence volatile.
         */
        volatile long position;

        TickSource(double seconds)
        {
            // Seconds are turned into samples at 44.1 kHz, e.g. 15 s gives 661500; 0 gives silence
            // from the first read.
            length = Math.round(seconds * 44100);
        }

        @Override
        public int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking)
        {
            // Every read fills exactly size samples, so the recorder never sees an end of data.
            for (int i = 0; i < size; i++, position++)
            {
                buffer[offset + i] = position < length ? sample(position) : 0;
            }
            if (position > length)
            {
                // Once the signal is over, each read sleeps 20 ms so the recording thread does not
                // spin on silence.
                sleep(20);
            }
            return size;
        }

        private short sample(long n)
        {
            // Gaussian background noise with a standard deviation of 30.
            double value = noise.nextGaussian() * 30;
            long beat = (long) Math.floor(n / PERIOD);
            // Sums the current beat and the one before it; Math.max keeps the index at 0 for the
            // first beat.
            for (long j = Math.max(0, beat - 1); j <= beat; j++)
            {
                // Odd beats start 88.2 samples, 2 ms at 44.1 kHz, late.
                double start = j * PERIOD + (j % 2 == 1 ? 88.2 : 0);
                // Each beat is a 5000 burst at its start and a 12000 burst LIFT samples later, so
                // peaks stay well inside the short range.
                value += burst(n - start, 5000) + burst(n - start - LIFT, 12000);
            }
            return (short) Math.round(value);
        }

        private static double burst(double t, double amplitude)
        {
            // A damped sine with an 11-sample period and a decay constant of 25 samples, cut to
            // zero outside 0 to 300 samples.
            return t < 0 || t > 300 ? 0 : amplitude * Math.exp(-t / 25) * Math.sin(2 * Math.PI * t / 11);
        }
    }

    private BeatErrorActivity activity;
    private PerformTestFragment page;

    @Before
    public void grantMicrophone()
    {
        // The microphone is granted before each test so start records without a permission prompt;
        // the stored sample rate likewise skips the calibration prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        prefs().edit().putFloat("measured_samplerate", 44100f).apply();
    }

    @After
    public void reset()
    {
        // A running measurement keeps its recording thread alive, so it is stopped before the
        // source is cleared.
        if (page != null && page.getView() != null && measurement().isBusy())
        {
            measurement().stopMeasure();
        }
        ShadowAudioRecord.clearSource();
        BillingClient.setTestPurchases(Collections.emptyList());
    }

    private static android.content.SharedPreferences prefs()
    {
        return TPApp.getInstance().getPrefs();
    }

    private static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            // An interrupt is turned into a test failure rather than being swallowed.
            throw new AssertionError(e);
        }
    }

    private static void waitFor(BooleanSupplier condition)
    {
        // Polls up to 1200 times at 50 ms, about a minute of real time, idling the main looper so
        // posted UI updates run; the final assert fails if the condition never held.
        for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++)
        {
            sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    private void open(boolean premium) throws Exception
    {
        if (premium)
        {
            // The purchase is reported by the billing client during setup, so the page opens
            // already unlocked.
            BillingClient.setTestPurchases(Collections.singletonList(new Purchase(
                    "{\"productIds\":[\"com.brinolio.premium\"],\"purchaseState\":1,\"acknowledged\":true}", "s")));
        }
        activity = Robolectric.buildActivity(BeatErrorActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ViewPager pager = activity.findViewById(R.id.ticko_view_pager);
        page = (PerformTestFragment) ((MainPagerAdapter) pager.getAdapter()).getItem(0);
        // canEdit matching premium confirms that billing has been resolved before the test acts.
        assertEquals(premium, page.canEdit());
    }

    private <T extends View> T view(int id)
    {
        return page.getView().findViewById(id);
    }

    private String text(int id)
    {
        return ((TextView) view(id)).getText().toString();
    }

    private static float number(String text)
    {
        // Strips everything except digits, dot and minus, so "10 s/d" gives 10 and "280°" gives
        // 280; text holding two numbers would run them together.
        return Float.parseFloat(text.replaceAll("[^0-9.\\-]", ""));
    }

    private BeatTestFragment measurement()
    {
        return (BeatTestFragment) page.getChildFragmentManager().findFragmentByTag("measurement");
    }

    private Fragment childDialog(String tag)
    {
        ShadowLooper.idleMainLooper();
        return page.getChildFragmentManager().findFragmentByTag(tag);
    }

    private void click(int id)
    {
        assertTrue(view(id).performClick());
        ShadowLooper.idleMainLooper();
    }

    private void stopAndWait()
    {
        click(R.id.start);
        // Stopping finishes in the background; both buttons enabled again marks the end.
        waitFor(() -> view(R.id.save_test).isEnabled() && view(R.id.start).isEnabled());
    }

    private static String parameters(long id) throws Exception
    {
        // The measurement's parameter file is read as text lines so tests can look for key=value
        // entries.
        BufferedReader reader = new BufferedReader(new InputStreamReader(MeasurementFiles.openInput(id, 0, 2)));
        StringBuilder text = new StringBuilder();
        for (String line = reader.readLine(); line != null; line = reader.readLine())
        {
            text.append(line).append('\n');
        }
        reader.close();
        return text.toString();
    }

    @Test
    public void startMeasuresTheTickSignalAndStopKeepsTheResults() throws Exception
    {
        TickSource source = new TickSource(15);
        ShadowAudioRecord.setSourceProvider(record -> source);
        // An earlier unsaved measurement, to check that a new start empties it and replaces it.
        long previous = ClockDatabase.getInstance().insertMeasurement(-1);
        prefs().edit().putLong("unsaved_test", previous).apply();
        open(true);

        click(R.id.start);
        assertEquals(activity.getString(R.string.stop_measurement), text(R.id.start));
        assertEquals(activity.getString(R.string.no_frequency), text(R.id.frequency));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // Starting empties the previous unsaved measurement and stores a new id under the same
        // key.
        assertTrue(ClockDatabase.getInstance().getMeasurement(previous).size() == 0);
        long id = prefs().getLong("unsaved_test", -1);
        assertTrue(id != previous && ClockDatabase.getInstance().getMeasurement(id).size() > 0);
        assertFalse(view(R.id.save_test).isEnabled());

        // Waits until the whole 15 s signal has been read, then gives the UI a second to show the
        // final values.
        waitFor(() -> source.position > 15 * 44100);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // 18000 bph as built into TickSource; the other values are checked with tolerances for the
        // noise.
        assertEquals("18000 bph", text(R.id.frequency));
        assertEquals(10, number(text(R.id.beat_error_view)), 2);
        assertEquals(4, number(text(R.id.abfallfehler_view)), 1.5);
        assertEquals(280, number(text(R.id.balance_amplitude)), 5);
        // No missed beats: the best quality level that the signal level reaches.
        assertEquals(4, ((ImageView) view(R.id.signal_quality)).getDrawable().getLevel());
        assertTrue(measurement().getPaperRange(0).size() > 10);
        // The chart keeps its auto-scroll listener after the data was set.
        ScrollingPaperView.ScrollListener follow = ReflectionHelpers.getField(view(R.id.paper), "scrollListener");
        assertTrue(follow.isAutoScrollEnabled());

        stopAndWait();
        assertEquals(activity.getString(R.string.start_measurement), text(R.id.start));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0);
        ContentValues row = ClockDatabase.getInstance().getMeasurement(id);
        // 18000 bph is stored as 5 beats per second.
        assertEquals(5, row.getAsFloat("frequency"), 0);
        assertEquals(280, row.getAsInteger("amplitude"), 5);
        assertTrue(MeasurementFiles.fileFor(id, 0, 0).length() > 0);
        assertTrue(parameters(id).contains("liftangle=52.0"));
        android.database.Cursor parts = ClockDatabase.getInstance().getParts(id);
        assertTrue(parts.moveToFirst());
        String signal = parts.getString(parts.getColumnIndex("signal_file"));
        parts.close();
        // The recorded signal is kept as FLAC files under the name stored in the part row.
        assertFalse(FlacFileUtils.listFlacFiles(TPApp.getInstance().getPreferredSoundDir(), signal).isEmpty());
    }

    /** Answers the page's last permission request the way the system does. */
    private void answerPermission(int result)
    {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        // The request is answered through the activity-result path that the ActivityResult API
        // uses for permissions, with the system's extra names, so the page's registered callback
        // runs as it would on a device.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                Activity.RESULT_OK, new Intent()
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result}));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aRefusedMicrophoneShowsTheSnackbarAndAGrantStarts() throws Exception
    {
        ShadowAudioRecord.setSourceProvider(record -> new TickSource(0));
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        open(false);
        click(R.id.start);
        // A denial shows the snackbar and leaves the measurement idle.
        answerPermission(PackageManager.PERMISSION_DENIED);
        TextView bar = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.record_audio_perm_denied), bar.getText().toString());
        assertFalse(measurement().isBusy());

        click(R.id.start);
        // The grant is set at application level as well as in the answer, so a later permission
        // check also passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        answerPermission(PackageManager.PERMISSION_GRANTED);
        assertTrue(measurement().isRunning());
        stopAndWait();
    }

    /** A recorder that never initialises. */
    @Implements(AudioRecord.class)
    public static class ShadowDeadRecord
    {
        @Implementation
        protected int getState()
        {
            // Every recorder reports itself uninitialised, so starting fails at once.
            return AudioRecord.STATE_UNINITIALIZED;
        }
    }

    @Test
    @Config(shadows = ShadowDeadRecord.class)
    public void aMicrophoneThatCannotStartShowsTheInitialisationError() throws Exception
    {
        open(false);
        click(R.id.start);
        DialogFragment error = (DialogFragment) childDialog("init_micro_failed");
        assertTrue(error.getDialog().isShowing());
        TextView message = error.getDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.microphone_initialization_failed), message.getText().toString());
        assertFalse(measurement().isBusy());
        // After the failure the start button shows its start label again.
        assertEquals(activity.getString(R.string.start_measurement), text(R.id.start));
    }

    @Test
    public void anUnpaidUserSeesNoFallOffAmplitudeOrWaveformAndGetsNoIntegrationTime() throws Exception
    {
        ShadowAudioRecord.setSourceProvider(record -> new TickSource(0));
        open(false);
        Spinner types = view(R.id.diagram_type_spinner);
        assertFalse(types.isEnabled());
        // The spinner is disabled, but setSelection still reaches its listener, which shows the
        // premium toast and moves back to position 0.
        types.setSelection(2);
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.waveform_is_premium_only), ShadowToast.getTextOfLatestToast());
        assertEquals(0, types.getSelectedItemPosition());
        assertFalse(view(R.id.integration_time).isEnabled());
        assertTrue(view(R.id.get_pro_upgrade).isShown());

        click(R.id.start);
        // Levels are fed directly to the fragment instead of coming from a signal.
        measurement().onLevels(10f, 4f, 280, 4, 4, 4);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // An unpaid user sees the rate; the other two values show only a dash.
        assertEquals("10 s/d", text(R.id.beat_error_view));
        assertEquals("-", text(R.id.abfallfehler_view));
        assertEquals("-", text(R.id.balance_amplitude));
        stopAndWait();
    }

    @Test
    public void saveNeedsPremiumAndOpensThePurchasePrompt() throws Exception
    {
        prefs().edit().putLong("unsaved_test", ClockDatabase.getInstance().insertMeasurement(-1)).apply();
        open(false);
        click(R.id.save_test);
        // Without premium no save dialog opens; the purchase dialog appears instead, saying
        // purchases are unavailable because no product details are set.
        assertEquals(null, childDialog("std"));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.in_app_purchases_not_available), message.getText().toString());
    }

    private static long watch(String model)
    {
        // Default watch values with only the model changed, saved as a new watch whose id is
        // returned.
        ContentValues values = WatchEditActivityFragment.createDefaultValues();
        values.put("modell", model);
        return ClockDatabase.getInstance().saveClock(-1, values);
    }

    @Test
    public void saveStoresCommentAndChosenWatchAndCountsTowardTheReview() throws Exception
    {
        long first = watch("First");
        long chosen = watch("Chosen");
        long id = ClockDatabase.getInstance().insertMeasurement(first);
        // A review time of 0 and a count of 9 make this save the tenth, with the three-hour gap
        // long passed.
        prefs().edit().putLong("main_watch_id", first).putLong("unsaved_test", id)
                .putLong(BeatErrorActivity.REVIEW_TIME, 0).putInt(BeatErrorActivity.REVIEW_COUNT, 9).apply();
        open(true);
        click(R.id.save_test);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) childDialog("std")).getDialog();
        ListView list = dialog.findViewById(R.id.watch_list);
        // The watch list loads in the background, so the test waits for both rows.
        waitFor(() -> list.getAdapter().getCount() == 2);
        // The row order is not fixed, so the chosen watch's row is found by its id.
        int row = list.getAdapter().getItemId(0) == chosen ? 0 : 1;
        list.performItemClick(list.getAdapter().getView(row, null, list), row, chosen);
        ((EditText) dialog.findViewById(R.id.comment)).setText(" good run ");
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        ShadowLooper.idleMainLooper();

        ContentValues row0 = ClockDatabase.getInstance().getMeasurement(id);
        // The comment is stored trimmed.
        assertEquals("good run", row0.getAsString("comment"));
        assertEquals(chosen, (long) row0.getAsLong("clock_id"));
        // Saving ends the unsaved state: the key is removed and the save button disabled.
        assertFalse(prefs().contains("unsaved_test"));
        assertFalse(view(R.id.save_test).isEnabled());
        assertEquals(10, prefs().getInt(BeatErrorActivity.REVIEW_COUNT, 0));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("com.brinolio.reviewrequest"));
    }

    @Test
    public void theBeatRateSpinnerFixesTheRateAndLocksWhileRunning() throws Exception
    {
        ShadowAudioRecord.setSourceProvider(record -> new TickSource(0));
        open(false);
        Spinner rates = view(R.id.schlagzahl);
        int[] values = activity.getResources().getIntArray(R.array.schlagzahlen_int);
        // binarySearch needs the rate array sorted ascending, or the position it returns is
        // undefined.
        rates.setSelection(java.util.Arrays.binarySearch(values, 28800));
        ShadowLooper.idleMainLooper();
        assertEquals(28800, prefs().getInt("schlagzahl", 0));
        click(R.id.start);
        assertFalse(rates.isEnabled());
        // 28800 bph is passed to the measurement as a forced 8 beats per second.
        assertTrue(parameters(prefs().getLong("unsaved_test", -1)).contains("force_frequency=8.0"));
        stopAndWait();
        assertTrue(rates.isEnabled());
        // Position 0 stores 0 as the rate.
        rates.setSelection(0);
        ShadowLooper.idleMainLooper();
        assertEquals(0, prefs().getInt("schlagzahl", -1));
    }

    @Test
    public void theIntegrationTimeIsStoredForAPremiumUser() throws Exception
    {
        prefs().edit().putInt("main_integration_time", 45).apply();
        open(true);
        Spinner times = view(R.id.integration_time);
        assertTrue(times.isEnabled());
        // 45 is not offered, so the next larger time, 60, is selected.
        assertEquals(3, times.getSelectedItemPosition());
        times.setSelection(1);
        ShadowLooper.idleMainLooper();
        // Position 1 stores an integration time of 20.
        assertEquals(20, prefs().getInt("main_integration_time", 0));
    }

    @Test
    public void theLiftAngleChosenInItsDialogIsUsedByTheMeasurement() throws Exception
    {
        TickSource source = new TickSource(15);
        ShadowAudioRecord.setSourceProvider(record -> source);
        open(true);
        HebewinkelFragment angle = (HebewinkelFragment) page.getChildFragmentManager().findFragmentById(R.id.hebewinkel);
        assertTrue(angle.getView().performClick());
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) angle.getChildFragmentManager().findFragmentByTag("hebewinkel")).getDialog();
        NumberPicker picker = (NumberPicker) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        // The angle is kept in tenths of a degree: 520 is the default 52.0°, and 600 becomes
        // 60.0°.
        assertEquals(520, picker.getValue());
        picker.setValue(600);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("60.0°", ((TextView) angle.getView()).getText().toString());
        assertEquals(600, prefs().getInt("main_hebewinkel", 0));

        click(R.id.start);
        // The measurement started after the change uses the new angle.
        assertTrue(parameters(prefs().getLong("unsaved_test", -1)).contains("liftangle=60.0"));
        waitFor(() -> source.position > 15 * 44100);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The same swing reads 60/52 times larger under the larger angle.
        assertEquals(280 * 60 / 52f, number(text(R.id.balance_amplitude)), 6);
        stopAndWait();
    }

    @Test
    public void theLiftAngleIsShownAgainWhenItsViewIsMadeAgain() throws Exception
    {
        FragmentManager fragments = Robolectric.buildActivity(FragmentActivity.class).setup().get().getSupportFragmentManager();
        HebewinkelFragment angle = new HebewinkelFragment();
        fragments.beginTransaction().add(android.R.id.content, angle).commitNow();
        angle.setAngle(450);
        // Replacing and popping the back stack destroys and rebuilds the fragment's view, so 45.0°
        // must come from the fragment's own state.
        fragments.beginTransaction().replace(android.R.id.content, new Fragment()).addToBackStack(null).commit();
        fragments.executePendingTransactions();
        fragments.popBackStackImmediate();
        assertEquals("45.0°", ((TextView) angle.getView()).getText().toString());
    }

    @Test
    public void theZoomDialogsStepBothAxes() throws Exception
    {
        open(true);
        click(R.id.time_axis);
        Dialog time = ((DialogFragment) childDialog("zoom_time")).getDialog();
        assertTrue(time.findViewById(R.id.plus).performClick());
        // One plus step from the default gives a scale of 2, shown as "2 x" with the seekbar at
        // 10.
        assertEquals(2f, prefs().getFloat("main_x_axis_scale", 0), 0);
        assertEquals("2 x", ((TextView) time.findViewById(R.id.zoom)).getText().toString());
        assertEquals(10, ((SeekBar) time.findViewById(R.id.zoom_seekbar)).getProgress());
        time.findViewById(R.id.minus).performClick();
        time.findViewById(R.id.minus).performClick();
        // Two minus steps from 2 land on 0.9.
        assertEquals(0.9f, prefs().getFloat("main_x_axis_scale", 0), 0.001);
        time.dismiss();

        prefs().edit().putFloat("main_y_axis_scale", 0.1f).apply();
        click(R.id.data_axis);
        Dialog data = ((DialogFragment) childDialog("zoom_data")).getDialog();
        // At a scale of 0.1 the minus button is disabled, and one plus step gives 0.2.
        assertFalse(data.findViewById(R.id.minus).isEnabled());
        data.findViewById(R.id.plus).performClick();
        assertEquals(0.2f, prefs().getFloat("main_y_axis_scale", 0), 0.001);
    }

    @Test
    public void directionToolbarAndExtrasToggle() throws Exception
    {
        open(true);
        click(R.id.direction);
        // Each tap flips the direction between 0 and 1 and swaps the arrow icon.
        assertEquals(1, prefs().getInt("main_diagram_direction", 0));
        ImageButton direction = view(R.id.direction);
        assertEquals(R.drawable.ic_keyboard_arrow_down_black_24dp, shadowOf(direction.getDrawable()).getCreatedFromResId());
        click(R.id.direction);
        assertEquals(0, prefs().getInt("main_diagram_direction", 1));
        assertEquals(R.drawable.ic_keyboard_arrow_right_black_24dp, shadowOf(direction.getDrawable()).getCreatedFromResId());

        click(R.id.toggleToolbar);
        // The toolbar is made INVISIBLE and keeps its space, while the extras become GONE.
        assertEquals(View.INVISIBLE, view(R.id.ticko_toolbar).getVisibility());
        click(R.id.toggleToolbar);
        assertEquals(View.VISIBLE, view(R.id.ticko_toolbar).getVisibility());
        click(R.id.toggle_extras);
        assertEquals(View.GONE, view(R.id.main_extras).getVisibility());
        click(R.id.toggle_extras);
        assertEquals(View.VISIBLE, view(R.id.main_extras).getVisibility());
    }

    @Test
    public void thePremiumDiagramTypeSpinnerStoresEachType() throws Exception
    {
        open(true);
        Spinner types = view(R.id.diagram_type_spinner);
        assertTrue(types.isEnabled());
        types.setSelection(2);
        ShadowLooper.idleMainLooper();
        assertEquals(2, prefs().getInt("main_view_type", 0));
        assertEquals(2, types.getSelectedItemPosition());
        // A premium user can pick any type with no toast.
        assertEquals(null, ShadowToast.getLatestToast());
    }

    @Test
    public void theRestartGroupOffersARestartOrKeepsMeasuring() throws Exception
    {
        ShadowAudioRecord.setSourceProvider(record -> new TickSource(0));
        open(false);
        click(R.id.start);
        // A ready event from the measurement shows the restart group.
        measurement().onReady();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, view(R.id.restart_group).getVisibility());
        click(R.id.cancel_restart);
        assertEquals(View.GONE, view(R.id.restart_group).getVisibility());
        // Cancelling hides the group and lets the measurement go on.
        assertTrue(measurement().isRunning());

        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The sleep hint sets keep-screen-on again after the test cleared it, without stopping the
        // measurement.
        click(R.id.sleep_hint_group);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(measurement().isRunning());

        measurement().onReady();
        ShadowLooper.idleMainLooper();
        click(R.id.restart);
        assertEquals(View.GONE, view(R.id.restart_group).getVisibility());
        // Restart stops the current measurement; once it is idle, the page is back at its start
        // state with save enabled.
        waitFor(() -> !measurement().isBusy() && view(R.id.save_test).isEnabled());
        assertEquals(activity.getString(R.string.start_measurement), text(R.id.start));
    }

    @Test
    public void aReadyWhileStoppedShowsTheRestartGroupOnReturn() throws Exception
    {
        ActivityController<BeatErrorActivity> controller = Robolectric.buildActivity(BeatErrorActivity.class).setup();
        ShadowLooper.idleMainLooper();
        activity = controller.get();
        page = (PerformTestFragment) ((MainPagerAdapter) activity.<ViewPager>findViewById(R.id.ticko_view_pager).getAdapter()).getItem(0);
        controller.pause().stop();
        // The ready event arrives while the activity is stopped; the restart group must still show
        // once it resumes.
        measurement().onReady();
        controller.start().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, view(R.id.restart_group).getVisibility());
    }

    /** A recorder routed to the phone's own microphone. */
    @Implements(AudioRecord.class)
    public static class ShadowBuiltInRecord
    {
        @Implementation
        protected AudioDeviceInfo getRoutedDevice()
        {
            // The recorder reports the phone's built-in microphone as its routed device.
            return AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_MIC).build();
        }
    }

    /** Robolectric builds output devices only; this one is the phone's microphone. */
    @Implements(AudioDeviceInfo.class)
    public static class ShadowBuiltInMic
    {
        @Implementation
        protected int getType()
        {
            return AudioDeviceInfo.TYPE_BUILTIN_MIC;
        }
    }

    @Test
    @Config(shadows = {ShadowBuiltInRecord.class, ShadowBuiltInMic.class})
    public void theInternalMicrophoneWarningShowsAfterASecond() throws Exception
    {
        open(false);
        click(R.id.start);
        AudioRecordProcess microphone = (AudioRecordProcess) measurement().getSource();
        // Once the recorder has begun, the warning is still hidden; it appears only after a
        // further second.
        waitFor(() -> microphone.getStartValue() != 0);
        assertEquals(View.GONE, view(R.id.device_warning).getVisibility());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, view(R.id.device_warning).getVisibility());
        click(R.id.device_warning_help);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.internal_mic_warning_explanation), message.getText().toString());
        stopAndWait();
    }

    @Test
    public void thePageListensToChargerAndMediaButtonsWhileShown() throws Exception
    {
        ShadowAudioRecord.setSourceProvider(record -> new TickSource(0));
        ActivityController<BeatErrorActivity> controller = Robolectric.buildActivity(BeatErrorActivity.class).setup();
        activity = controller.get();
        ShadowLooper.idleMainLooper();
        page = (PerformTestFragment) ((MainPagerAdapter) ((ViewPager) activity.findViewById(R.id.ticko_view_pager))
                .getAdapter()).getItem(0);
        // A sticky battery broadcast with AC power is sent before starting, so the page sees the
        // charger when it starts.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        ShadowLooper.idleMainLooper();
        click(R.id.start);
        // The charger warning appears, yet the measurement still runs.
        assertNotNull(childDialog("plugged_in_warning"));
        assertTrue(measurement().isRunning());
        // A headset press goes to the media button receiver and leaves the measurement running.
        Intent press = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        // Exactly one receiver is registered for a media button press.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(press).size());
        RuntimeEnvironment.getApplication().sendBroadcast(press);
        ShadowLooper.idleMainLooper();
        assertTrue(measurement().isRunning());
        stopAndWait();

        assertTrue(hasReceiver(BatteryStatusReceiver.class));
        controller.pause().stop();
        // The battery receiver is registered only while the page is shown and is removed when the
        // activity stops.
        assertFalse(hasReceiver(BatteryStatusReceiver.class));
    }

    private static boolean hasReceiver(Class<?> type)
    {
        // Checks every receiver registered with the shadow application for one of the given type.
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
        {
            if (type.isInstance(wrapper.getBroadcastReceiver()))
            {
                return true;
            }
        }
        return false;
    }
}
