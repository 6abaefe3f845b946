/*
 * Lets the user tune a tick simulation before applying it. The frequency comes from a spinner, the
 * beat error and the repere time from two seek bars, and each label updates as its bar moves. The
 * chosen values sit in fields. Pressing OK copies them into the parent TickSimulationFragment,
 * whose values also preset the controls when the dialog opens.
 */
package app.measure;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.brinolio.R;
import com.brinolio.TickSimulationFragment;

import java.util.Arrays;

public final class SimulationDialogFragment extends DialogFragment
{
	/**
	 * Pending values; the simulation changes only when OK is pressed.
	 */
	private int beatErrorOffset;
	private float repereMs;
	private float frequency;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// 0 marks that the spinner has reported no choice yet; OK then leaves the simulation's
		// frequency unchanged.
		frequency = 0;
		final FragmentActivity host = getActivity();
		View dialogLayout = LayoutInflater.from(host).inflate(R.layout.dialog_simulation, new LinearLayout(host), false);
		final TickSimulationFragment simulation = (TickSimulationFragment) getParentFragment();
		final TextView beatErrorText = (TextView) dialogLayout.findViewById(R.id.sim_beat_error_txt);
		final TextView repereText = (TextView) dialogLayout.findViewById(R.id.sim_repere_txt);
		final Spinner freqSpinner = (Spinner) dialogLayout.findViewById(R.id.sim_schlagzahl);
		final SeekBar beatErrorBar = (SeekBar) dialogLayout.findViewById(R.id.sim_beat_error);
		final SeekBar repereBar = (SeekBar) dialogLayout.findViewById(R.id.sim_repere);
		String[] allFrequencies = getResources().getStringArray(R.array.schlagzahlen_ui);
		// The first entry is dropped here and in bphs, so spinner positions match bphs indexes.
		String[] frequencies = Arrays.copyOfRange(allFrequencies, 1, allFrequencies.length);
		ArrayAdapter<String> freqAdapter = new ArrayAdapter<String>(host, android.R.layout.simple_spinner_item, frequencies);
		freqAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		freqSpinner.setAdapter(freqAdapter);
		final int[] allBphs = getResources().getIntArray(R.array.schlagzahlen_int);
		final int[] bphs = Arrays.copyOfRange(allBphs, 1, allBphs.length);
		// binarySearch needs bphs sorted ascending. The frequency is per second, so 8 gives 28800
		// to look for. A miss returns a negative value and selects position 12.
		int defaultPos = Arrays.binarySearch(bphs, Math.round(simulation.getFrequency() * 3600));
		freqSpinner.setSelection(defaultPos < 0 ? 12 : defaultPos);
		freqSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// A position outside bphs falls back to 28800 per hour, i.e. 8 per second; for
				// example, 21600 gives 6.0.
				setFrequency(((position < 0 || position >= bphs.length) ? 28800 : bphs[position]) / 3600f);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
		SeekBar.OnSeekBarChangeListener beatErrorListener = new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Progress 0..100 maps to -50..50 s/d, so 53 gives 3 and the label reads "3 s/d".
				setBeatError(beatErrorBar.getProgress() - 50);
				beatErrorText.setText(Integer.toString(getBeatError()) + " s/d");
			}
		};
		beatErrorBar.setOnSeekBarChangeListener(beatErrorListener);
		SeekBar.OnSeekBarChangeListener repereListener = new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Progress counts tenths, so 0..50 gives 0.0..5.0 ms; 13 gives 1.3 ms.
				setRepereMs(repereBar.getProgress() / 10.0f);
				repereText.setText(Float.toString(getRepereMs()) + " ms");
			}
		};
		repereBar.setOnSeekBarChangeListener(repereListener);
		// setMax comes first because setProgress clamps to the current maximum. A progress equal to
		// the bar's start (0) changes nothing, so the listeners fill the fields and labels here.
		beatErrorBar.setMax(100);
		// A tick step of 3 gives progress 53. A value outside -50..50 is clamped by setProgress,
		// so pressing OK writes the clamped value back.
		beatErrorBar.setProgress(simulation.getTickStep() + 50);
		beatErrorListener.onProgressChanged(beatErrorBar, beatErrorBar.getProgress(), false);
		repereBar.setMax(50);
		// The amplitude is rounded to tenths: 1.26 becomes progress 13, shown as 1.3 ms.
		repereBar.setProgress(Math.round(simulation.getAmplitude() * 10));
		repereListener.onProgressChanged(repereBar, repereBar.getProgress(), false);
		return new AlertDialog.Builder(getActivity())
			.setView(dialogLayout)
			.setNegativeButton(android.R.string.cancel, null)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// The beat-error offset goes to setTickStep and the repere value to
					// setAmplitude.
					simulation.setTickStep(getBeatError());
					simulation.setAmplitude(getRepereMs());
					if (getFrequency() != 0)
						simulation.setFrequency(getFrequency());
				}
			})
			.create();
	}

	int getBeatError()
	{
		return beatErrorOffset;
	}

	float getFrequency()
	{
		return frequency;
	}

	float getRepereMs()
	{
		return repereMs;
	}

	void setBeatError(int beatError)
	{
		this.beatErrorOffset = beatError;
	}

	void setFrequency(float frequency)
	{
		this.frequency = frequency;
	}

	void setRepereMs(float repereMs)
	{
		this.repereMs = repereMs;
	}
}
