package com.brinolio;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * Four fixed pages; each fragment is created on first request and the same instance is returned
 * afterwards.
 */
final class MainPagerAdapter extends FragmentPagerAdapter {

    private PerformTestFragment overviewFragment;
    private WatchListFragment chartFragment;
    private ShowTestFragment statisticsFragment;
    private TickSimulationFragment settingsFragment;
    private String[] titles;

    MainPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        titles = context.getResources().getStringArray(R.array.main_spinner_entries);
    }

    @Override
    public int getCount() {
        return 4;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Positions outside 0 to 3, or a null titles array, give "TITLE MISSING"; titles must hold
        // at least four entries.
        return position == 0 || position == 1 || position == 2 || position == 3 ? (titles != null ? titles[position] : "TITLE MISSING") : "TITLE MISSING";
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            if (overviewFragment == null) {
                overviewFragment = new PerformTestFragment();
            }
            return overviewFragment;
        } else if (position == 1) {
            if (chartFragment == null) {
                chartFragment = WatchListFragment.newInstance();
            }
            // Runs on every request for position 1, not only when the fragment is created.
            chartFragment.reloadWatches();
            return chartFragment;
        } else if (position == 2) {
            if (statisticsFragment == null) {
                statisticsFragment = ShowTestFragment.newInstance();
            }
            return statisticsFragment;
        } else if (position == 3) {
            if (settingsFragment == null) {
                settingsFragment = TickSimulationFragment.newInstance();
            }
            return settingsFragment;
        } else {
            return null;
        }
    }

    int getPrimaryCount() {
        return 2;
    }


}
