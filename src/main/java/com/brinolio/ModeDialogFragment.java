/*
 * Shows a single-choice dialog of three levels and preselects the index held in the fragment's
 * "alpha" argument. Each tap saves that index to shared preferences and passes it to the hosting
 * BeatErrorActivity. The listener doesn't dismiss the dialog, so it stays open after a choice.
 */
package com.brinolio;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public final class ModeDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(final Bundle bundle) {
        // Array position is what gets stored under "alpha" and passed to onUpgradeLevelChanged, so
        // reordering these entries changes what saved selections mean.
        final String[] items = {"BASIC", "PRO", "PREMIUM"};
        // getArguments() must be non-null here; a bundle without "alpha" selects index 0.
        final int selectedIndex = getArguments().getInt("alpha", 0);
        return new AlertDialog.Builder(getActivity())
                .setSingleChoiceItems(items, selectedIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TPApp.getInstance().getPrefs().edit().putInt("alpha", which).apply();
                        // The cast fails if the host is any other activity; the null check only
                        // covers a fragment already detached when the tap arrives.
                        BeatErrorActivity activity = (BeatErrorActivity) getActivity();
                        if (activity != null)
                            activity.onUpgradeLevelChanged(which);
                    }
                })
                .create();
    }
}
