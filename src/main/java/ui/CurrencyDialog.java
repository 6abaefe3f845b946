/*
 * Builds its view in code: a decimal text field prefilled from the price argument, and a spinner
 * listing every available ISO currency code in sorted order with the argument code selected. OK
 * parses the field and passes the amount and the chosen code to the parent fragment when that
 * parent is a CurrencyFragment; Cancel does nothing.
 */
package ui;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.brinolio.R;
import com.brinolio.views.CurrencyFragment;

import java.util.ArrayList;
import java.util.Currency;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Edits a price (argument "preis") and its currency (argument "waehrung", an ISO 4217 code) and
 * hands both to the CurrencyFragment that shows this dialog.
 */
public final class CurrencyDialog extends DialogFragment
{
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Missing arguments act as an empty bundle, so price and code fall back to their defaults.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        final EditText amountView = new EditText(requireContext());
        amountView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        amountView.setHint(R.string.preis);
        float amount = args.getFloat("preis", 0f);
        // A price of 0 leaves the field empty so the hint shows.
        if (amount != 0f)
        {
            amountView.setText(String.valueOf(amount));
        }
        final List<String> codes = new ArrayList<>();
        for (Currency c : Currency.getAvailableCurrencies())
        {
            codes.add(c.getCurrencyCode());
        }
        Collections.sort(codes);
        final Spinner codeSpinner = new Spinner(requireContext());
        codeSpinner.setAdapter(new ArrayAdapter<>(requireContext(),
                android.R.layout.simple_spinner_dropdown_item, codes));
        String code = args.getString("waehrung");
        // A missing or unlisted code falls back to the default locale's currency, or to EUR when
        // getInstance returns null; for example, a missing code under Locale.US selects USD.
        if (code == null || !codes.contains(code))
        {
            Currency local = Currency.getInstance(Locale.getDefault());
            code = local != null ? local.getCurrencyCode() : "EUR";
        }
        // max(0, …) selects the first code if even the fallback code is not in the list.
        codeSpinner.setSelection(Math.max(0, codes.indexOf(code)));
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(amountView);
        layout.addView(codeSpinner);
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.preis)
                .setView(layout)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (d, w) ->
                {
                    float value;
                    try
                    {
                        // Trimming and turning a comma into a point accept both "12,50" and "
                        // 12.50 " as 12.5; any text that does not parse sends 0.
                        value = Float.parseFloat(amountView.getText().toString().trim().replace(',', '.'));
                    }
                    catch (NumberFormatException e)
                    {
                        value = 0f;
                    }
                    if (getParentFragment() instanceof CurrencyFragment)
                    {
                        ((CurrencyFragment) getParentFragment()).setAmountAndCode(value,
                                (String) codeSpinner.getSelectedItem());
                    }
                })
                .create();
    }
}
