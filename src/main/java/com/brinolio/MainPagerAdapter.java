/*
 * Supplies the four main pages from one cached fragment per position, each created on first
 * request. Titles come from a string array resource, taken by position. Position 1 reloads its
 * watch list every time getItem asks for it, while the other pages are returned as they are.
 */
package com.brinolio;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

final class MainPagerAdapter extends FragmentPagerAdapter {

    private PerformTestFragment measureFragment;
    private WatchListFragment watchListFragment;
    private ShowTestFragment showTestFragment;
    private TickSimulationFragment tickSimulationFragment;
    private String[] titles;

    MainPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        // titles is indexed by page position, so the array needs at least four entries.
        titles = context.getResources().getStringArray(R.array.main_spinner_entries);
    }

    @Override
    public int getCount() {
        return 4;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Positions outside 0..3, or a null array, give the literal TITLE MISSING.
        return position == 0 || position == 1 || position == 2 || position == 3 ? (titles != null ? titles[position] : "TITLE MISSING") : "TITLE MISSING";
    }

    @Override
    public Fragment getItem(int position) {
        // Each fragment is kept in a field, so repeated calls return the same instance.
        if (position == 0) {
            if (measureFragment == null) {
                measureFragment = new PerformTestFragment();
            }
            return measureFragment;
        } else if (position == 1) {
            if (watchListFragment == null) {
                watchListFragment = WatchListFragment.newInstance();
            }
            // Reloads on every call, the first included.
            watchListFragment.reloadWatches();
            return watchListFragment;
        } else if (position == 2) {
            if (showTestFragment == null) {
                showTestFragment = ShowTestFragment.newInstance();
            }
            return showTestFragment;
        } else if (position == 3) {
            if (tickSimulationFragment == null) {
                tickSimulationFragment = TickSimulationFragment.newInstance();
            }
            return tickSimulationFragment;
        } else {
            // Only reached for positions outside 0..3, which getCount does not offer.
            return null;
        }
    }

    /**
     * Index of the ShowTestFragment page in getItem.
     */
    int getShowTestPosition() {
        return 2;
    }


}
