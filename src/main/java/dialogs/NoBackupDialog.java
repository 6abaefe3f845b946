/*
 * Tells the user that backup needs premium. Cancel only closes the dialog, and Purchase asks the
 * host activity to show its purchase dialog.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.brinolio.BeatErrorActivity;
import com.brinolio.R;

/**
 * Tells that backup needs premium and offers the purchase.
 */
public final class NoBackupDialog extends DialogFragment
{
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.nav_backup)
                .setMessage(R.string.backup_needs_premium)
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
