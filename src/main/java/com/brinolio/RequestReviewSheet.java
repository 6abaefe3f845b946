/*
 * Shows a bottom sheet from the request_review layout whose three buttons each forward to the host
 * activity and then close the sheet. onCreateView inflates the layout, and onViewCreated, which
 * runs after it, finds the rate, cancel and remind buttons and attaches click listeners. Each
 * listener calls launchReview, resetReviewTimer or reduceReviewCount when the host is a
 * BeatErrorActivity, then dismisses with state loss allowed.
 */
package com.brinolio;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * Each of the three buttons makes one BeatErrorActivity call and then calls dismissAllowingStateLoss().
 */
public final class RequestReviewSheet extends BottomSheetDialogFragment {
    
    /**
     * Companion declares no members, and its private constructor makes this field its only
     * instance.
     */
    public static final Companion companion = new Companion();
    
    public static final class Companion {
        private Companion() {
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Passing false for attachToRoot leaves attaching the view to the fragment framework,
        // while viewGroup still supplies the layout parameters.
        return layoutInflater.inflate(R.layout.request_review, viewGroup, false);
    }
    
    @Override
    public void onViewCreated(final View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        //onRateClick
        ((Button) view.findViewById(R.id.rate)).setOnClickListener(view2 -> {
            FragmentActivity activity = getActivity();
            // Any other activity, or null, yields null rather than a ClassCastException, so the
            // button then only runs dismissAllowingStateLoss().
            BeatErrorActivity beatErrorActivity = activity instanceof BeatErrorActivity ? (BeatErrorActivity) activity : null;
            if (beatErrorActivity != null) {
                beatErrorActivity.launchReview();
            }
            // dismissAllowingStateLoss() runs whether or not launchReview was reached.
            RequestReviewSheet.this.dismissAllowingStateLoss();
        });
        //onCancelClick
        ((Button) view.findViewById(R.id.cancel)).setOnClickListener(view2 -> {
            FragmentActivity activity = getActivity();
            BeatErrorActivity beatErrorActivity = activity instanceof BeatErrorActivity ? (BeatErrorActivity) activity : null;
            if (beatErrorActivity != null) {
                beatErrorActivity.resetReviewTimer();
            }
            // Unlike dismiss(), dismissAllowingStateLoss() does not throw if the click arrives
            // after the activity has saved its state.
            RequestReviewSheet.this.dismissAllowingStateLoss();
        });
        //onRemindClick
        ((Button) view.findViewById(R.id.remind)).setOnClickListener(view2 -> {
            FragmentActivity activity = getActivity();
            // This is the same check as the rate button, so any other host only gets the
            // dismissal.
            BeatErrorActivity beatErrorActivity = activity instanceof BeatErrorActivity ? (BeatErrorActivity) activity : null;
            if (beatErrorActivity != null) {
                beatErrorActivity.reduceReviewCount();
            }
            RequestReviewSheet.this.dismissAllowingStateLoss();
        });
    }
}
