package com.brinolio.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.brinolio.TPApp;

import ui.CurrencyDialog;

import java.text.NumberFormat;

/**
 * Button that displays the current price and currency code.
 *
 * <p>Tapping the view opens {@link CurrencyDialog} with the current price and
 * currency. Listeners registered via {@link #setChangeListener} are notified
 * whenever the displayed value is refreshed.
 *
 * <p>The amount is shown as the button text, formatted by the currency format
 * that {@link TPApp} provides for the selected currency.
 *
 * <p>State is persisted in the fragment's saved-instance bundle.
 */
public final class CurrencyFragment extends Fragment implements View.OnClickListener {

	/** Notified whenever the price or currency changes. */
	public interface ChangeListener {
		/** Called after the price or currency text has been updated. */
		void onChanged();
	}

	private Button amountButton;
	private ChangeListener changeListener;
	/** Current price amount in the selected currency. */
	private float amount;
	/** Currency code string, or {@code null} if not yet set. */
	private String currencyCode;

	// ── Fragment lifecycle ────────────────────────────────────────────────────

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstance) {
		// The layout root must be a Button. It is inflated without attaching and returned as the
		// fragment's view.
		amountButton = (Button) inflater.inflate(com.brinolio.R.layout.frag_currency,
				container, false);
		amountButton.setOnClickListener(this);
		return amountButton;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones read back in onViewCreated.
		outState.putFloat("value", amount);
		outState.putString("code", currencyCode);
	}

	// ── Public state accessors ────────────────────────────────────────────────

	/** Returns the current currency code, or "" if not yet set. */
	public String getCurrencyCode() {
		return currencyCode == null ? "" : currencyCode;
	}

	/** Returns the current price amount. */
	public float getAmount() {
		return amount;
	}

	/** Registers a callback to be notified when the price or currency changes. */
	public void setChangeListener(ChangeListener listener) {
		changeListener = listener;
	}

	// ── State restoration ─────────────────────────────────────────────────────

	@Override
	public void onViewCreated(View view, Bundle savedInstance) {
		super.onViewCreated(view, savedInstance);
		// With no saved state, the label keeps the layout's text until setAmountAndCode is called.
		if (savedInstance != null) {
			amount   = savedInstance.getFloat("value");
			currencyCode = savedInstance.getString("code");
			refreshText();
		}
	}

	// ── Public state mutation ─────────────────────────────────────────────────

	/** Updates the displayed price and currency code without opening the dialog. */
	public void setAmountAndCode(float newAmount, String newCode) {
		amount    = newAmount;
		currencyCode = newCode;
		refreshText();
	}

	// ── Private helpers ───────────────────────────────────────────────────────

	/** Formats the current price as a currency string and sets it as the button label. */
	void refreshText() {
		// currencyCode may still be null here and is passed to TPApp.getCurrency as is.
		final NumberFormat format = TPApp.getInstance().getCurrencyFormat(TPApp.getCurrency(currencyCode));
		// Needs amountButton, so this is only valid after onCreateView has run.
		amountButton.setText(format.format(amount));
		// Fires on every refresh, including restore from saved state, not only on user edits.
		if (changeListener != null) {
			changeListener.onChanged();
		}
	}

	/** Opens {@link CurrencyDialog} with the current price and currency code. */
	@Override
	public void onClick(View view) {
		final CurrencyDialog dialog = new CurrencyDialog();
		// Capacity hint for the two arguments.
		final Bundle args = new Bundle(2);
		// The dialog arguments use their own keys, separate from the saved-state keys.
		args.putFloat("preis", amount);
		args.putString("waehrung", currencyCode);
		dialog.setArguments(args);
		dialog.show(getChildFragmentManager(), "currency_dialog");
	}
}
