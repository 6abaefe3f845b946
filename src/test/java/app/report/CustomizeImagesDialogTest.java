/*
 * Exercises CustomizeImagesDialog under Robolectric. Its static getters read per-clock preferences
 * whose keys are a fixed prefix followed directly by the clock id. Its dialog, shown for clock 42,
 * splits the clock's picture folder into an included tab and a not-included tab. Each UI test
 * seeds the folder and the preferences, then shows the dialog through showForClock42. It then
 * drives the main looper until the background folder load has filled the tab titles, taps OK, and
 * reads the stored choice back through the same static getters. The two shadow classes declared
 * here are also used by ReportTest's Config.
 */
package app.report;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.brinolio.R;
import com.brinolio.TPApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode makes Bitmap.compress write real PNG data into the picture files. The
 * shadow list replaces the default TabHost shadows with the two empty classes below.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {CustomizeImagesDialogTest.RealTabHost.class, CustomizeImagesDialogTest.RealTabSpec.class})
public class CustomizeImagesDialogTest
{
    /**
     * Robolectric's own TabHost and TabSpec shadows keep tabs in a list and look for the TabWidget
     * only in an activity's window, so a TabHost in a dialog has none. These two let the
     * framework's TabHost run as on a device.
     */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup
    {
    }

    // Like RealTabHost, this has no shadow methods, so every TabSpec call runs the framework's own
    // code.
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec
    {
    }

    @Test
    public void staticSettingsFallBackAndClear()
    {
        // With nothing stored for clock 7, the getters fall back to one image per page and an
        // empty set of names.
        assertEquals(1, CustomizeImagesDialog.getImagesPerPage(7));
        assertTrue(CustomizeImagesDialog.getImageFilenames(7).isEmpty());
        // commit writes synchronously, so the getters below already see both values.
        TPApp.getInstance().getPrefs().edit()
                .putInt("com.brinolio.report.images_per_page7", 6)
                .putStringSet("com.brinolio.report.image_filenames7", Collections.singleton("a.png"))
                .commit();
        assertEquals(6, CustomizeImagesDialog.getImagesPerPage(7));
        assertEquals(Collections.singleton("a.png"), CustomizeImagesDialog.getImageFilenames(7));
        // Clearing removes both keys, so the getters return to their defaults of 1 and an empty
        // set.
        CustomizeImagesDialog.clearImageSettings(7);
        assertEquals(1, CustomizeImagesDialog.getImagesPerPage(7));
        assertTrue(CustomizeImagesDialog.getImageFilenames(7).isEmpty());
    }

    // Reads the label that the tab indicator layout puts in android.R.id.title. The dialog's
    // labels read "<count> included" and "<count> not included".
    private static String tabTitle(TabHost tabs, int index)
    {
        return ((TextView) tabs.getTabWidget().getChildTabViewAt(index).findViewById(android.R.id.title)).getText().toString();
    }

    @Test
    public void movesAnImageAndStoresTheSelection() throws Exception
    {
        // mkdirs creates the clock's picture folder if it does not exist yet, so the files can be
        // written into it.
        File folder = TPApp.getInstance().getPictureFile(42);
        folder.mkdirs();
        for (String name : new String[]{"a.png", "b.png"})
        {
            try (FileOutputStream out = new FileOutputStream(new File(folder, name)))
            {
                // A blank 40x30 bitmap saved as PNG gives each file real image content for the
                // dialog to load.
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        // b.png is stored as included and 4 as the per-page choice, so a.png is left for the
        // not-included tab.
        TPApp.getInstance().getPrefs().edit()
                .putStringSet("com.brinolio.report.image_filenames42", Collections.singleton("b.png"))
                .putInt("com.brinolio.report.images_per_page42", 4)
                .commit();

        CustomizeImagesDialog fragment = showForClock42();
        Dialog dialog = fragment.getDialog();
        TabHost tabs = dialog.findViewById(android.R.id.tabhost);
        // The folder loads off the main thread. The loop therefore sleeps and drains the main
        // looper until the first tab counts one image. After 20 s it gives up and leaves the
        // assertions below to report the failure.
        long end = System.currentTimeMillis() + 20000;
        while (!tabTitle(tabs, 0).startsWith("1 ") && System.currentTimeMillis() < end)
        {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("1 included", tabTitle(tabs, 0));
        assertEquals("1 not included", tabTitle(tabs, 1));
        Spinner perPage = dialog.findViewById(R.id.images_per_page_spinner);
        // A stored 4 per page selects spinner position 2. Position 3, chosen below, is read back
        // as 6.
        assertEquals(2, perPage.getSelectedItemPosition());

        // The include button moves the only not-included image across, turning the counts into 2
        // and 0 before anything is saved.
        dialog.findViewById(R.id.include_button).performClick();
        assertEquals("2 included", tabTitle(tabs, 0));
        assertEquals("0 not included", tabTitle(tabs, 1));
        perPage.setSelection(3);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work queued by the positive button before the preferences are read.
        shadowOf(Looper.getMainLooper()).idle();

        // After OK, both names are stored, and spinner position 3 is stored as 6 images per page.
        assertEquals(new HashSet<>(Arrays.asList("a.png", "b.png")), CustomizeImagesDialog.getImageFilenames(42));
        assertEquals(6, CustomizeImagesDialog.getImagesPerPage(42));
    }

    @Test
    public void okBeforeTheImagesHaveLoadedKeepsTheStoredSelection()
    {
        // The folder load never finishes, as on a slow device before OK is tapped.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        // Only the file set is stored here. Because the tabs never fill, the assertion checks that
        // OK leaves this stored set exactly as it was.
        TPApp.getInstance().getPrefs().edit()
                .putStringSet("com.brinolio.report.image_filenames42", Collections.singleton("b.png")).commit();
        CustomizeImagesDialog fragment = showForClock42();
        ((AlertDialog) fragment.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singleton("b.png"), CustomizeImagesDialog.getImageFilenames(42));
    }

    // Hosts the dialog in a freshly set-up FragmentActivity and passes 42 under the "clock_id"
    // argument. It idles the main looper so the show transaction commits and the dialog exists
    // before the caller looks it up.
    private static CustomizeImagesDialog showForClock42()
    {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CustomizeImagesDialog fragment = new CustomizeImagesDialog();
        Bundle args = new Bundle();
        args.putLong("clock_id", 42);
        fragment.setArguments(args);
        fragment.show(activity.getSupportFragmentManager(), "customize");
        shadowOf(Looper.getMainLooper()).idle();
        return fragment;
    }
}
