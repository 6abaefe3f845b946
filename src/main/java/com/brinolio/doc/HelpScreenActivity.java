/*
 * Shows a help screen made of an image and a numbered list of notes, for one of five topics picked
 * with tabs. onCreate sets up the toolbar and adds five tabs whose positions match the indexes of
 * helpImageIds and helpTextArrays. It then shows the topic named by the
 * "com.brinolio.doc.help_screen_topic" extra. Selecting or reselecting a tab goes through
 * forwardTabSelection to showHelpScreen, which syncs the tab, swaps the image and rebuilds the
 * list adapter from the matching string array.
 */
package com.brinolio.doc;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.tabs.TabLayout;
import com.brinolio.R;

@SuppressWarnings("initialization")
public final class HelpScreenActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_screen_help);
        setSupportActionBar(findViewById(R.id.toolbar));
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        tabLayout = findViewById(R.id.toolbar_tabs);
        if (tabLayout != null) {
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

            // Tab order has to match helpImageIds and helpTextArrays, because the tab position is
            // used as the index into both arrays.
            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.main_menu)));
            tabLayout.addTab(tabLayout.newTab().setText(R.string.start_measurement));
            tabLayout.addTab(tabLayout.newTab().setText(R.string.watch_data));
            tabLayout.addTab(tabLayout.newTab().setText(R.string.measurements));
            tabLayout.addTab(tabLayout.newTab().setText(R.string.tick_simulation));
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    forwardTabSelection(HelpScreenActivity.this, tab.getPosition());
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    // Reselecting the current tab reloads its image and list as well.
                    forwardTabSelection(HelpScreenActivity.this, tab.getPosition());
                }
            });
        }
        helpImageView = findViewById(R.id.help_screen_image_view);
        helpListView = findViewById(R.id.help_screen_test_list);
        // A missing extra means topic 0.
        showHelpScreen(getIntent().getIntExtra("com.brinolio.doc.help_screen_topic", 0));
    }

    static  void forwardTabSelection(HelpScreenActivity activity, int i) {
        activity.showHelpScreen(i);
    }

    private void showHelpScreen(int screenIdx) {
        // Out-of-range indexes fall back to the first topic; for example 7 or -1 shows topic 0 of
        // the five.
        if (screenIdx < 0 || screenIdx >= helpImageIds.length) {
            screenIdx = 0;
        }
        // select() is skipped when the tab is already current, which avoids another listener
        // callback that would call back into this method.
        if (tabLayout != null && (tabLayout.getSelectedTabPosition() != screenIdx)) {
            final TabLayout.Tab tabAt = tabLayout.getTabAt(screenIdx);
            if (tabAt != null) {
                tabAt.select();
            }
        }
        // Decoding the large drawable can run out of memory. The error is caught, a GC is
        // requested and the load is tried once more. If the retry also fails, the previous image
        // stays on screen while the list below still switches to the new topic.
        try {
            helpImageView.setImageResource(helpImageIds[screenIdx]);
        } catch (OutOfMemoryError ignored) {
            System.gc();
            try {
                helpImageView.setImageResource(helpImageIds[screenIdx]);
            } catch (OutOfMemoryError ome2) {
            }
        }
        // A new adapter is built on every call, one row per string in the topic's array.
        final HelpContextAdapter listAdapter
                = new HelpContextAdapter(getBaseContext(),
                getResources().getStringArray(helpTextArrays[screenIdx]));
        helpListView.setAdapter(listAdapter);
    }

    /**
     * Drawables indexed by topic 0 to 4, in the same order as the tabs and helpTextArrays.
     */
    private final int[] helpImageIds = {
            R.drawable.help_screen_main_menu,
            R.drawable.help_screen_start,
            R.drawable.help_screen_watch_data,
            R.drawable.help_screen_test_results,
            R.drawable.help_screen_tick_simulation
    };

    /**
     * String-array resources, one per topic, in tab order; each string becomes one numbered row.
     */
    private final int[] helpTextArrays = {
            R.array.help_context_text_main_manu,
            R.array.help_context_text_start,
            R.array.help_context_text_watch_data,
            R.array.help_context_text_test_results,
            R.array.help_context_text_tick_simulation
    };

    private TabLayout tabLayout;

    private ImageView helpImageView;
    private ListView helpListView;

    /**
     * Shows each string next to its 1-based row number in the two text views of
     * list_item_help_context.
     */
    private class HelpContextAdapter extends ArrayAdapter {

        HelpContextAdapter(Context context, String[] text) {
            super(context, R.layout.list_item_help_context, text);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused. Otherwise the row is inflated without attaching it, since
            // the ListView adds the view itself. Position 0 shows "1".
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_help_context, parent, false);
            }
            ((TextView) view.findViewById(android.R.id.text1))
                    .setText(Integer.toString(position + 1));
            ((TextView) view.findViewById(android.R.id.text2))
                    .setText((CharSequence) getItem(position));
            return view;
        }
    }
}
