package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.brinolio.R;

/**
 * Informs that a connected charger may add noise; the measurement runs anyway.
 */
public final class PluggedInWarningDialog extends DialogFragment
{
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        return new AlertDialog.Builder(requireContext())
                .setMessage(R.string.plugged_in_warning)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
