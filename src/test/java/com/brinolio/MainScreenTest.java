/*
 * Builds the main activity with fresh preferences and checks that it shows its drawer, toolbar and
 * first-start calibration prompt, then selects each of the four tabs and checks the pager
 * position, tab title, page fragment type and a key view on each page. Tabs are visited from last
 * to first, and shadowTitle reads an AlertDialog's title text for the prompt check.
 */
package com.brinolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Issue 6: the app starts on its main screen and each of the four pages can be selected.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest
{
    @Test
    public void startsOnMainScreenWithFourPages()
    {
        assertTrue(RuntimeEnvironment.getApplication() instanceof TPApp);
        // No sample rate is stored, so the activity opens the first-start calibration prompt.
        BeatErrorActivity activity = Robolectric.buildActivity(BeatErrorActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        assertNotNull(activity.<DrawerLayout>findViewById(R.id.drawer_layout));
        assertNotNull(activity.<NavigationView>findViewById(R.id.nav_view).getMenu().findItem(R.id.quick_start));
        assertTrue(activity.findViewById(R.id.toolbar) instanceof Toolbar);
        // Fresh preferences: the first-start calibration prompt is showing.
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt != null && prompt.isShowing());
        assertEquals(activity.getString(R.string.first_start_calibration_title),
                shadowTitle(prompt));

        TabLayout tabs = activity.findViewById(R.id.toolbar_tabs);
        ViewPager pager = activity.findViewById(R.id.ticko_view_pager);
        assertEquals(4, tabs.getTabCount());
        assertEquals(0, pager.getCurrentItem());
        String[] titles = activity.getResources().getStringArray(R.array.main_spinner_entries);
        // The two arrays are indexed by page position: each page's type and a view that must be
        // showing on it.
        int[] pageViews = {R.id.start, R.id.fab, R.id.open_saved_test, R.id.sim_start_stop};
        Class<?>[] pageTypes = {PerformTestFragment.class, WatchListFragment.class, ShowTestFragment.class,
                TickSimulationFragment.class};
        // Tab 0 is already selected at start, so going from 3 down makes every selection move the
        // pager, including the last one back to 0.
        for (int i = 3; i >= 0; i--)
        {
            tabs.getTabAt(i).select();
            ShadowLooper.idleMainLooper();
            assertEquals(i, pager.getCurrentItem());
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
            Fragment page = ((MainPagerAdapter) pager.getAdapter()).getItem(i);
            assertTrue(pageTypes[i].isInstance(page));
            assertTrue(page.getView().findViewById(pageViews[i]).isShown());
            // Page 1, the watch list, has no paper chart; every other page does.
            if (i != 1)
            {
                assertTrue(page.getView().findViewById(R.id.paper).isShown());
            }
        }
    }

    private static String shadowTitle(Dialog dialog)
    {
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        // An empty string instead of null lets the assertEquals above report the mismatch rather
        // than throw.
        return title != null ? title.getText().toString() : "";
    }
}
