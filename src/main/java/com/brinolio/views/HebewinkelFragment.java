package com.brinolio.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.brinolio.TPApp;

import ui.HebewinkelDialog;

import java.text.DecimalFormat;

/**
 * Button that shows the current lift angle (Hebewinkel) in degrees.
 *
 * <p>Tapping the view opens {@link HebewinkelDialog} with the current angle.
 * The angle is stored internally as an integer in tenths of a degree
 * (e.g. 520 = 52.0°).
 */
public final class HebewinkelFragment extends Fragment implements View.OnClickListener {

	/** Notified whenever the angle value changes. */
	public interface ChangeListener {
		/** Called after the angle text has been updated. */
		void onChanged();
	}

	private DecimalFormat formatter;
	private ChangeListener changeListener;
	/** Current angle stored as tenths of a degree (e.g. 520 = 52.0°). */
	private int angle;

	private Button angleButton;

	// ── Fragment lifecycle ────────────────────────────────────────────────────

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstance) {
		formatter = TPApp.getInstance().getAngleFormat();
		// Keeps the decimal separator even when the value has no fraction digits to print.
		formatter.setDecimalSeparatorAlwaysShown(true);
		angleButton = (Button) inflater.inflate(com.brinolio.R.layout.frag_hebewinkel,
				container, false);
		angleButton.setOnClickListener(this);
		// A view made again after setAngle shows the stored angle at once.
		if (angle != 0) {
			refreshText();
		}
		return angleButton;
	}

	// ── Public state accessors ────────────────────────────────────────────────

	/** Returns the current angle in tenths of a degree (e.g. 520 = 52.0°). */
	public int getAngle() {
		return angle;
	}

	/** Registers a callback to be notified when the angle changes. */
	public void setChangeListener(ChangeListener listener) {
		changeListener = listener;
	}

	// ── Public state mutation ─────────────────────────────────────────────────

	/**
	 * Sets the angle and refreshes the label.
	 *
	 * @param newAngle angle in tenths of a degree, must be in the range
	 *                 [300, 600]; defaults to 520 if out of range
	 */
	public void setAngle(int newAngle) {
		// Bounds are inclusive: 300 and 600 are kept, while 299 or 601 becomes 520 (52.0°).
		if (newAngle < 300
				|| newAngle > 600) {
			this.angle = 520;
		} else {
			this.angle = newAngle;
		}
		// Needs formatter and angleButton from onCreateView. The listener is notified even when the stored
		// value did not change.
		refreshText();
		if (changeListener != null) {
			changeListener.onChanged();
		}
	}

	// ── Private helpers ───────────────────────────────────────────────────────

	/** Formats the current angle as a decimal degree string and sets it as the button label. */
	protected void refreshText() {
		// Example: 525 becomes 52.5f before formatting.
		final float angleDegrees = angle / 10.F;
		angleButton.setText(formatter.format(angleDegrees));
	}

	/** Opens {@link HebewinkelDialog} with the current angle value. */
	@Override
	public void onClick(View view) {
		// Nothing opens while isStateSaved() returns true.
		if (isStateSaved()) {
			return;
		}
		final Bundle args = new Bundle();
		// Passed in tenths of a degree, the same unit as angle.
		args.putInt("hebewinkel", angle);
		final HebewinkelDialog dialog = new HebewinkelDialog();
		dialog.setArguments(args);
		dialog.show(getChildFragmentManager(), "hebewinkel");
	}
}
