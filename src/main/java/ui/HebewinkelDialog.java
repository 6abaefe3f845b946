/*
 * Shows a number picker that holds the angle in tenths of a degree, from 300 to 600, and labels
 * each value in degrees with one decimal in the default locale, so 523 reads 52.3°. OK hands the
 * raw tenths to the parent fragment when that parent is a HebewinkelFragment.
 */
package ui;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.brinolio.R;
import com.brinolio.views.HebewinkelFragment;

import java.util.Locale;

/**
 * Picks the lift angle from 30.0° to 60.0° in tenths of a degree (argument "hebewinkel") and hands
 * it to the HebewinkelFragment that shows this dialog.
 */
public final class HebewinkelDialog extends DialogFragment
{
    private static final int MIN = 300;
    private static final int MAX = 600;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final NumberPicker picker = new NumberPicker(requireContext());
        picker.setMinValue(MIN);
        picker.setMaxValue(MAX);
        // The formatter changes only the label; getValue still returns tenths.
        picker.setFormatter(value -> String.format(Locale.getDefault(), "%.1f°", value / 10f));
        int angle = getArguments() != null ? getArguments().getInt("hebewinkel", 520) : 520;
        // A missing or out-of-range argument starts the picker at 520, that is 52.0°.
        picker.setValue(angle < MIN || angle > MAX ? 520 : angle);
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.lift_angle)
                .setView(picker)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (d, w) ->
                {
                    if (getParentFragment() instanceof HebewinkelFragment)
                    {
                        ((HebewinkelFragment) getParentFragment()).setAngle(picker.getValue());
                    }
                })
                .create();
    }
}
