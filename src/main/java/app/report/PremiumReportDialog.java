/*
 * Tells the user that reports need premium. Cancel only closes the dialog, and Purchase asks the
 * host activity to show its purchase dialog.
 */
package app.report;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.brinolio.BeatErrorActivity;
import com.brinolio.R;

/**
 * Tells that reports need premium and offers the purchase.
 */
public final class PremiumReportDialog extends DialogFragment
{
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.nav_generate_report)
                .setMessage(R.string.report_needs_premium)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.purchase, (d, w) ->
                {
                    // Only a BeatErrorActivity host can show the purchase dialog; under any other
                    // host, or when getActivity is null, the button just closes the dialog.
                    if (getActivity() instanceof BeatErrorActivity)
                    {
                        ((BeatErrorActivity) getActivity()).showPurchaseDialog();
                    }
                })
                .create();
    }
}
