/*
 * Checks which help page the web view loads, both from the topic index given in the starting
 * intent and from the topic-selection menu. start launches the activity with that index, and
 * findWebView takes the first child of the content view, where the page is shown. On a phone the
 * page names carry a "phone" prefix; under the "large" qualifier, tablet pages are loaded instead,
 * and an index with no page falls back to the main page.
 */
package com.brinolio.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.brinolio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest
{
    private static HelpActivity start(int idx)
    {
        // The "help_menu_idx" extra selects the topic to show first.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HelpActivity.class)
                .putExtra("help_menu_idx", idx);
        return Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
    }

    private static WebView findWebView(HelpActivity activity)
    {
        android.view.ViewGroup content = activity.findViewById(android.R.id.content);
        // The activity's web view is expected to be the only, or first, view set as content.
        return (WebView) content.getChildAt(0);
    }

    @Test
    public void topicFromIntentAndMenuLoadTheirPhonePages()
    {
        HelpActivity activity = start(1);
        assertTrue(shadowOf(findWebView(activity)).getLastLoadedUrl().endsWith("26-phone-help-options-dialog"));

        // The menu item opens a list dialog of topics; idling lets it be shown before it is looked
        // up.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.select_topic));
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        assertEquals(3, items.getCount());
        // Picking the third topic, index 2, switches the web view to the watch database page.
        items.performItemClick(items.getChildAt(2), 2, 2);
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(findWebView(activity)).getLastLoadedUrl().endsWith("27-phone-help-watch-database"));
    }

    @Test
    @Config(qualifiers = "large")
    public void tabletOutOfRangeTopicFallsBackToMainPage()
    {
        // Index 3 has no tablet topic, so the main tablet page is loaded.
        HelpActivity activity = start(3);
        assertEquals("http://www.docs.example/de/app-help/tablet-help/tablet-english/20-tablet-main",
                shadowOf(findWebView(activity)).getLastLoadedUrl());
    }
}
