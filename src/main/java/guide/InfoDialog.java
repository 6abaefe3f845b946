/*
 * Builds a plain alert dialog from the activity, with the app name as title, the info text as
 * message and an OK button whose null listener just lets it close.
 */
package guide;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.brinolio.R;

/**
 * The about/info dialog, shown with tag "info" by BeatErrorActivity and TickorefActivity.
 */
public final class InfoDialog extends DialogFragment
{
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.app_name)
                .setMessage(R.string.info_text)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
