/*
 * Checks that the help screen opens on the tab for the topic given in the intent and shows that
 * tab's picture and numbered callout list. start passes the topic as an intent extra. assertScreen
 * compares the selected tab, the image's resource and each list row's number and text with a
 * string array. A topic outside the tab range opens the first tab, and selecting another tab
 * redraws both the picture and the list.
 */
package com.brinolio.doc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brinolio.R;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpScreenActivityTest
{
    private static HelpScreenActivity start(int topic)
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HelpScreenActivity.class)
                .putExtra("com.brinolio.doc.help_screen_topic", topic);
        return Robolectric.buildActivity(HelpScreenActivity.class, intent).setup().get();
    }

    private static void assertScreen(HelpScreenActivity activity, int tab, int drawable, int texts)
    {
        assertEquals(tab, ((TabLayout) activity.findViewById(R.id.toolbar_tabs)).getSelectedTabPosition());
        ImageView image = activity.findViewById(R.id.help_screen_image_view);
        // Robolectric records which drawable resource the image was created from, so the picture
        // can be checked by id.
        assertEquals(drawable, shadowOf(image.getDrawable()).getCreatedFromResId());
        ListView list = activity.findViewById(R.id.help_screen_test_list);
        String[] expected = activity.getResources().getStringArray(texts);
        // There is exactly one row per string in the array.
        assertEquals(expected.length, list.getAdapter().getCount());
        for (int i = 0; i < expected.length; i++)
        {
            android.view.View row = list.getAdapter().getView(i, null, list);
            // Rows are numbered from 1 in text1, e.g. the third string sits beside "3", and text2
            // holds the string itself.
            assertEquals(Integer.toString(i + 1), ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
            assertEquals(expected[i], ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
        }
    }

    @Test
    public void topicSelectsTabWithPictureAndNumberedCallouts()
    {
        HelpScreenActivity activity = start(3);
        assertScreen(activity, 3, R.drawable.help_screen_test_results, R.array.help_context_text_test_results);

        ((TabLayout) activity.findViewById(R.id.toolbar_tabs)).getTabAt(1).select();
        assertScreen(activity, 1, R.drawable.help_screen_start, R.array.help_context_text_start);
    }

    @Test
    public void outOfRangeTopicShowsFirstTab()
    {
        // Topic 5 has no tab, so the screen falls back to tab 0 and the main menu content.
        assertScreen(start(5), 0, R.drawable.help_screen_main_menu, R.array.help_context_text_main_manu);
    }
}
