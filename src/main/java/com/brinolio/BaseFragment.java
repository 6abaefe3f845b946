package com.brinolio;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Code shared between fragments.
 */
public abstract class BaseFragment extends Fragment {
    SharedPreferences preferences = TPApp.getInstance().getPrefs();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are updated once here, after super.onActivityCreated has completed.
        initViews();
    }

    /**
     * Refreshes the views.
     */
    void refreshViews() {
        updateViews();
    }

    /**
     * Check the unlocked state of the premium features.
     *
     * @return true if activity is ready to run premium features
     */
    boolean isActivityReady() {
        final FragmentActivity activity = getActivity();
        // False whenever getActivity() is not a BeatErrorActivity, including null, since instanceof rejects
        // null.
        return activity instanceof BeatErrorActivity && ((BeatErrorActivity) activity).isPremiumUnlocked();
    }

    boolean canEdit() {
        // Same gate as isActivityReady, so editing and premium features unlock together.
        return isActivityReady();
    }

    protected void showPurchaseDialog() {
        final FragmentActivity activity = getActivity();
        // Outside a BeatErrorActivity this does nothing.
        if (activity instanceof BeatErrorActivity) {
            ((BeatErrorActivity) activity).showPurchaseDialog();
        }
    }

    /**
     * Updates the views once the fragment is created.
     */
    final void initViews() {
        updateViews();
    }

    /**
     * @return identifier of the view type.
     */
    public abstract int getViewType();

    /**
     * Called by initViews and refreshViews.
     */
    abstract void updateViews();
}
