/*
 * Checks the PDF report end to end. The drawer's report item opens a measurement picker and then
 * the report options dialog. Tapping OK there writes report_<clockId>.pdf into the PDF directory
 * and starts a viewer intent through the file provider. The file is then read back with PdfReader,
 * checking both its extracted text and the raw operators of its page content. Other tests open the
 * images dialog from the options dialog, call ReportTask.doInBackground directly, and check that
 * without premium the report item shows the premium dialog instead of the picker.
 */
package app.report;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.brinolio.BeatErrorActivity;
import com.brinolio.ClockDatabase;
import com.brinolio.R;
import com.brinolio.SavedTestFixture;
import com.brinolio.ShowTestFragment;
import com.brinolio.TPApp;
import com.brinolio.TestDatabase;
import com.google.android.material.navigation.NavigationView;
import com.lowagie.text.FontFactory;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 9: the PDF report from the drawer's report item.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {CustomizeImagesDialogTest.RealTabHost.class, CustomizeImagesDialogTest.RealTabSpec.class})
public class ReportTest
{
    // Waits through SavedTestFixture.until for a fragment with this tag in the page's child
    // fragment manager, where the dialogs of this flow are added, and then returns it.
    private static DialogFragment shown(ShowTestFragment page, String tag) throws Exception
    {
        SavedTestFixture.until(() -> page.getChildFragmentManager().findFragmentByTag(tag) != null);
        return (DialogFragment) page.getChildFragmentManager().findFragmentByTag(tag);
    }

    private static void reportItem(BeatErrorActivity activity)
    {
        // Fires the drawer menu's generate_report entry the way a tap would, without opening the
        // drawer.
        activity.<NavigationView>findViewById(R.id.nav_view).getMenu().performIdentifierAction(R.id.generate_report, 0);
    }

    /** Two photos of the test's watch, the given ones chosen for the report; returns the clock id. */
    private static long photos(ClockDatabase db, long id, String... chosen) throws Exception
    {
        // The watch's clock id, not the measurement id, names the picture folder and the
        // preference key.
        long clockId = db.getClockForMeasurement(id).getAsLong("clock_id");
        File folder = TPApp.getInstance().getPictureFile(clockId);
        folder.mkdirs();
        for (String name : new String[]{"a.png", "b.png"})
        {
            try (FileOutputStream out = new FileOutputStream(new File(folder, name)))
            {
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        // The chosen names replace any stored set for the clock. Passing no names stores an empty
        // set.
        TPApp.getInstance().getPrefs().edit()
                .putStringSet("com.brinolio.report.image_filenames" + clockId, new HashSet<>(Arrays.asList(chosen)))
                .commit();
        return clockId;
    }

    @Test
    public void drawerReportWritesThePdfAndOpensIt() throws Exception
    {
        ClockDatabase db = TestDatabase.reopen();
        // Premium lets the report item open the picker. Without it the item shows the premium
        // dialog, as unpaidReportItemOffersPremium checks.
        SavedTestFixture.premium(true);
        ActivityController<BeatErrorActivity> controller = SavedTestFixture.startOnSavedTests();
        // 12300 sets the start of the test, which the scale check at the end relies on as 12.3 s.
        long id = SavedTestFixture.saveMeasurement(db, 12300);
        db.setFrequency(id, 5f);
        // Both images are chosen, so the PDF gets one page per image after the data page and the
        // diagram page.
        long clockId = photos(db, id, "a.png", "b.png");

        reportItem(controller.get());
        ShowTestFragment page = SavedTestFixture.page(controller.get());
        // The picker's list fills asynchronously, so the test waits for its single row before
        // clicking it.
        ListView list = shown(page, "load_measurement").getDialog().findViewById(R.id.list);
        SavedTestFixture.until(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getItemIdAtPosition(0));
        // Choosing the measurement leads to the report options dialog under its own tag.
        Dialog options = shown(page, "generate_report_dialog").getDialog();
        SavedTestFixture.until(options::isShowing);
        this.<EditText>find(options, R.id.report_header).setText("Workshop Bern");
        // The progress bar is taken before OK, because the dialog is dismissed once the report has
        // been written.
        ProgressBar progress = find(options, R.id.report_progress);
        ((AlertDialog) options).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The report is built in the background, and the started viewer intent is the sign that it
        // has finished.
        SavedTestFixture.until(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);
        Intent open = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        // The URI comes from the app's FileProvider authority, so a viewer app can open the
        // private file.
        assertEquals("com.brinolio.fileprovider", open.getData().getAuthority());
        assertEquals(100, progress.getProgress());
        assertFalse(options.isShowing());

        // The file name uses the clock id, not the measurement id.
        File pdf = new File(TPApp.getInstance().getPdfDir(), "report_" + clockId + ".pdf");
        PdfReader reader = new PdfReader(pdf.getPath());
        // Watch data, diagram, one image per page.
        assertEquals(4, reader.getNumberOfPages());
        PdfTextExtractor text = new PdfTextExtractor(reader);
        String first = text.getTextFromPage(1);
        // The first page carries the watch data saved by the fixture and the header typed into the
        // dialog.
        assertTrue(first, first.contains("Omega") && first.contains("145.022") && first.contains("AB1NNNN")
                && first.contains("Moonwatch") && first.contains("Workshop Bern"));
        String diagram = text.getTextFromPage(2);
        // The expected values go through the app's own seconds and degree formats, so they match
        // the page whatever the locale.
        assertTrue(diagram, diagram.contains(TPApp.getInstance().getSecondsFormat().format(2.5f))
                && diagram.contains(TPApp.getInstance().getDegreeFormat().format(290)) && diagram.contains("55 s"));
        // This is the raw content stream of page 2. In it, RG sets the stroke colour, rg the fill
        // colour, m starts a path, c adds a curve segment and f fills the path.
        String drawn = new String(reader.getPageContent(2));
        // The frame and time scale are drawn in black, not white on the white page.
        assertTrue(drawn.contains("0 0 0 RG"));
        assertFalse(drawn.contains("1 1 1 RG"));
        // A dot in the colour of its quality level (4, orange), filled as a path of its own.
        Matcher dot = Pattern.compile("0.96078 0.48627 0 rg\n\\S+ (\\S+) m\n").matcher(drawn);
        assertTrue(dot.find() && drawn.contains(" c\nf\n"));
        // Each label of the value table stands above its own value: the s/d reading under "Rate".
        assertEquals(shownAt(drawn, "Rate")[0], shownAt(drawn, TPApp.getInstance().getSecondsFormat().format(2.5f))[0], 0);
        // The test starts at 12.3 s, off the 5 s scale: the middle of the "15 s" label stands 2.7 s
        // of the scale below the dot of 12.3 s.
        float perSecond = (shownAt(drawn, "15 s")[1] - shownAt(drawn, "20 s")[1]) / 5;
        // Subtracting half the label's width in 12-point Times-Roman from its y origin gives the
        // label's middle. This works because the label text runs down the page along the time
        // axis.
        float label = shownAt(drawn, "15 s")[1] - FontFactory.getFont("Times-Roman").getBaseFont().getWidthPoint("15 s", 12) / 2;
        // For example, at 10 points per second, a dot 27 points above the label's middle gives
        // 2.7. The tolerance of 0.05 s absorbs rounding in the page coordinates.
        assertEquals(2.7f, (Float.parseFloat(dot.group(1)) - label) / perSecond, 0.05f);
        reader.close();
    }

    /** The text space origin (x, y) at which the page content shows the text. */
    private static float[] shownAt(String content, String text)
    {
        // Tm takes six operands, and the last two, captured here, are the text origin. An optional
        // font switch may follow before the string is shown with Tj. Pattern.quote keeps
        // characters such as '.' literal, and only the first match is used.
        Matcher shown = Pattern.compile("(\\S+) (\\S+) Tm\n(?:/F\\d+ \\S+ Tf\n)?\\(" + Pattern.quote(text) + "\\)Tj").matcher(content);
        assertTrue(text, shown.find());
        return new float[]{Float.parseFloat(shown.group(1)), Float.parseFloat(shown.group(2))};
    }

    // The cast is unchecked, so a wrong view type surfaces as a ClassCastException at the caller's
    // assignment. A missing id fails the assertNotNull.
    @SuppressWarnings("unchecked")
    private <T extends View> T find(Dialog dialog, int id)
    {
        T view = (T) dialog.findViewById(id);
        assertNotNull(view);
        return view;
    }

    @Test
    public void reportDialogCustomizesTheImagesOfTheChosenWatch() throws Exception
    {
        ClockDatabase db = TestDatabase.reopen();
        SavedTestFixture.premium(true);
        ActivityController<BeatErrorActivity> controller = SavedTestFixture.startOnSavedTests();
        // Another watch comes first, so the test's watch id differs from its measurement id.
        android.content.ContentValues other = new android.content.ContentValues();
        other.put("hersteller", "Other");
        // -1 saves a new watch, which takes the first id before the fixture's watch is saved.
        db.saveClock(-1, other);
        long id = SavedTestFixture.saveMeasurement(db);
        db.setFrequency(id, 5f);
        // Only b.png is chosen, so the images dialog starts with one image in each tab.
        long clockId = photos(db, id, "b.png");
        ShowTestFragment page = SavedTestFixture.page(controller.get());
        // Loading the measurement directly and waiting for the page's report button to enable
        // reaches the options dialog without going through the drawer or the picker.
        page.loadMeasurementQuietly(id);
        SavedTestFixture.until(() -> page.getView().findViewById(R.id.generate_report).isEnabled());
        page.getView().findViewById(R.id.generate_report).performClick();
        DialogFragment options = shown(page, "generate_report_dialog");
        SavedTestFixture.until(() -> options.getDialog() != null && options.getDialog().isShowing());
        // The customize button adds the images dialog to the options dialog's own child fragment
        // manager, not to the page's.
        options.getDialog().findViewById(R.id.customize_images).performClick();

        SavedTestFixture.until(() -> options.getChildFragmentManager().findFragmentByTag("customize_images") != null);
        CustomizeImagesDialog images = (CustomizeImagesDialog) options.getChildFragmentManager().findFragmentByTag("customize_images");
        assertEquals(clockId, images.getArguments().getLong("clock_id"));
        SavedTestFixture.until(() -> images.getDialog() != null);
        TabHost tabs = images.getDialog().findViewById(android.R.id.tabhost);
        // Both titles starting with "1 " show that the folder load has finished.
        SavedTestFixture.until(() -> tabTitle(tabs, 0).startsWith("1 ") && tabTitle(tabs, 1).startsWith("1 "));
        images.getDialog().findViewById(R.id.include_button).performClick();
        ((AlertDialog) images.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits until both names are stored under the watch's clock id.
        SavedTestFixture.until(() -> CustomizeImagesDialog.getImageFilenames(clockId).size() == 2);
    }

    // Same lookup as in CustomizeImagesDialogTest, where that helper is private.
    private static String tabTitle(TabHost tabs, int index)
    {
        return ((TextView) tabs.getTabWidget().getChildTabViewAt(index).findViewById(android.R.id.title)).getText().toString();
    }

    @Test
    public void deviceTableOfAWatchWithoutMaterial()
    {
        // The watch has only an id and "hersteller" and no material value. The test passes if the
        // task returns the target file instead of throwing.
        android.content.ContentValues watch = new android.content.ContentValues();
        watch.put("clock_id", 5L);
        watch.put("hersteller", "Omega");
        // report_5.pdf follows the report_<clockId>.pdf naming, with 5 as the watch's clock id.
        File pdf = new File(TPApp.getInstance().getPdfDir(), "report_5.pdf");
        assertEquals(pdf, new ReportTask().doInBackground(null, false, true, false, watch, null, null, null, false, pdf, 0, "", "yes", "no"));
    }

    @Test
    public void unpaidReportItemOffersPremium() throws Exception
    {
        TestDatabase.reopen();
        // Without premium, the report item must stop before the picker.
        SavedTestFixture.premium(false);
        ActivityController<BeatErrorActivity> controller = SavedTestFixture.startOnSavedTests();
        reportItem(controller.get());
        ShowTestFragment page = SavedTestFixture.page(controller.get());
        assertTrue(shown(page, "no_report_without_premium") instanceof PremiumReportDialog);
        // The measurement picker was never added.
        assertEquals(null, page.getChildFragmentManager().findFragmentByTag("load_measurement"));
    }
}
