/*
 * Lets the user choose a watch beat rate, a daily deviation, a beat error and an amplitude, and
 * shows them in a suggested file name. On a button press it writes a simulated tick/tock recording
 * as a mono 16-bit 44.1 kHz WAV file in the app's external music folder. The spinner and seek bars
 * feed updateFileName and onClick, which hands the values to a retained WavFragment. Its AsyncTask
 * writes the header with zero sizes, streams the samples, then patches the sizes. A busy flag in
 * the fragment lets onStart show the progress dialog again, and onPostExecute closes it and toasts
 * any error.
 */
package com.brinolio.alpha;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.brinolio.R;
import com.brinolio.TPApp;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.util.Arrays;

public final class TickActivity extends AppCompatActivity implements View.OnClickListener {

	/**
	 * Retained, UI-less fragment that owns the generation task, so the task and its busy flag
	 * outlive the activity instance that started it.
	 */
	public static final class WavFragment extends Fragment {

		/**
		 * Holds one request's parameters; doInBackground returns null on success or the caught
		 * exception, which onPostExecute shows.
		 */
		final class WavTask extends AsyncTask<Object, Void, Object> {

			final String fileName;
			final int gangab;
			final float repere;
			final float rate;
			final int amplitude;

			public WavTask(String fileName, int gangab, float repere, float rate, int amplitude) {
				this.fileName = fileName;
				this.gangab = gangab;
				this.repere = repere;
				this.rate = rate;
				this.amplitude = amplitude;
			}

			/**
			 * Bisects the pulse half-length in samples between S/100 and S/2.1, where S is samples
			 * per beat. calc falls as mid grows, so calc above amp moves min up. Example: a rate
			 * of 8 gives S = 5512.5; amp 310 needs sin(pi·mid/S) = 26/310, so mid ≈ 147 samples.
			 */
			private float calcAmplitudeSamples(float rate, float amp) {
				final float samplePerTick = 1f * 44100 / rate;
				float toleranz = 0.1f;

				float min = samplePerTick / 100;
				float max = samplePerTick / 2.1f;

				while (true) {
					final float mid = (min + max) / 2;
					// sin(pi - x) - sin(pi + x) equals 2·sin(x), so this is 26 / sin(pi·mid/S).
					// Over the search range it runs from about 828 down to about 26, which covers
					// the 240 to 340 the seek bar can give.
					final float calc = 52 / (float) (Math.sin(Math.PI * (samplePerTick - mid) / samplePerTick) - Math.sin(Math.PI * (samplePerTick + mid) / samplePerTick));
					if (calc > amp) {
						min = mid;
					} else if (calc < amp) {
						max = mid;
					} else {
						return mid;
					}
					Log.d("TA.calcAmplitudeSamples", "AMP " + amp + "  CALC " + calc + "  MIN " + min + "  MAX " + max);
					// Stops once calc is within 0.1 of amp; the exact-match branch above returns
					// only if the floats compare equal.
					if (Math.abs(amp - calc) > toleranz) {
						continue;
					}
					Log.d("TA.calcAmplitudeSamples", "Gefunden " + mid);
					return mid;
				}
			}

			/**
			 * Envelope of one beat at pos seconds from its start: a burst scaled 5000 over the
			 * first half of duration, one scaled 8000 over the second half, and an optional third
			 * burst. Each burst ramps up linearly over duration/20, then decays exponentially.
			 */
			private float pulseSample(float pos, float pulseDuration) {
				// Background noise uniform in [-32, 32), added to every sample, including the
				// silence between pulses.
				final float extraRandom = 32 * (float) Math.random() * 2 - 32;
				final float duration = (pulseDuration != 0 ? pulseDuration : 0.004f);
				final float halfDuration = duration / 2;
				final float ramp = duration / 20;
				if (pos < halfDuration) {
					return (float) (extraRandom + (pos < ramp ? (pos / ramp) : 1) * Math.exp(-pos / halfDuration) * 5000.0);
				} else if (pos < duration) {
					return (float) (extraRandom + ((pos - halfDuration < ramp) ? ((pos - halfDuration) / ramp) : 1) * Math.exp(-(pos - halfDuration) / halfDuration) * 8000.0);
				}
				// Only with a non-zero pulseDuration, which is then also duration, a 15000-scaled
				// burst follows directly after the second half and decays by e^-4 over 8 ms.
				if (pulseDuration != 0 && pos >= pulseDuration && pos <= pulseDuration + 0.008f) {
					final float spannung = (float) ((pos - pulseDuration) / 0.008f * 4);
					return (float) (extraRandom + ((pos - pulseDuration < ramp) ? ((pos - pulseDuration) / ramp) : 1) * Math.exp(-spannung) * 15000.0);
				}
				return extraRandom;
			}

			/**
			 * DataOutputStream writes big-endian, and WAV numeric fields are little-endian, so
			 * bytes are reversed first.
			 */
			private void writeLittleInt(int i, DataOutputStream out) throws IOException {
				out.writeInt(Integer.reverseBytes(i));
			}

			private void writeLittleShort(short s, DataOutputStream out) throws IOException {
				out.writeShort(Short.reverseBytes(s));
			}

			@Override
			protected Object doInBackground(Object... params) {
				// Samples per second, shortened by 44100 / 86400 samples for each second of daily deviation
				final float endLength = gangab * -0.5104167f + 44100f;
				// Samples per beat. Example: gangab 1 and a rate of 8 give (44100 - 0.51) / 8 ≈
				// 5512.44.
				final float tickSamples = endLength / rate;
				// repere is in ms, turned into samples and halved. The tick gets +half and the
				// tock gets −half, so each pair still spans 2·tickSamples. Example: 0.1 ms gives
				// 2.205 samples.
				final float tickMark = repere * 44.1f / 2f;
				// Half-pulse length converted from samples to seconds, since pulseSample works in
				// seconds.
				final float durationPersHalf = calcAmplitudeSamples(rate, amplitude) / 44100;
				final int bytesPerSample = 2;

				// Each loop pass writes a tick and a tock, two beats of 1/rate seconds each, so
				// rate·150 passes make about 300 seconds of audio.
				final int ticks = Math.round(rate * 150);

				DataOutputStream o = null;
				RandomAccessFile r = null;
				try {
					final File path = TPApp.getInstance().getExternalFilesDir(Environment.DIRECTORY_MUSIC);
					File file = new File(path, this.fileName + ".wav");

					o = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file), 8192));
					// The chunk tags are written big-endian so their bytes appear in reading
					// order.
					o.writeInt(0x52494646); // RIFF -> 0
					writeLittleInt(0, o); // Größe, wird am Ende gesetzt -> 4
					o.writeInt(0x57415645); // WAVE -> 8
					o.writeInt(0x666d7420); // FMT -> 12
					writeLittleInt(16, o); // FMT Länge -> 16
					writeLittleShort((short) 1, o);  // PCM -> 20
					writeLittleShort((short) 1, o); // Mono -> 22
					writeLittleInt(44100, o); // Samplerate -> 24
					writeLittleInt(44100 * bytesPerSample, o); // Datenrate -> 28
					writeLittleShort((short) 2, o); // Blockgröße -> 32
					writeLittleShort((short) (8 * bytesPerSample), o); // Bitgröße -> 34
					o.writeInt(0x64617461); // Data -> 36
					writeLittleInt(0, o); // Datenlänge -> 40

					double samplePos = 0; // Samplenummer
					double desiredPos = 0;
					double time = 0;
					int byteCount = 0;
					for (int i = 0; i < ticks; i++) {

						desiredPos += (tickSamples + tickMark);
						// Rounding both the target and the previous position spreads the
						// fractional samples without drift. Example: 5514.645 then 11024.88 gives
						// beats of 5515 and 5510 samples.
						int beatSampleCount = (int) (Math.round(desiredPos) - Math.round(samplePos));
						// position inside the current tick
						float tickPos = 0;
						for (int k = 0; k < beatSampleCount; k++) {
							// time grows by 1/44100 per sample, so 44100·time is the running
							// sample index and the carrier is sin(n) in radians. Peaks near 15032
							// stay inside the short range.
							writeLittleShort((short) Math.round(Math.sin(44100 * time) * pulseSample(tickPos, durationPersHalf)), o);
							time += 1.0 / 44100;
							tickPos += 1f / 44100;
						}
						byteCount += beatSampleCount * bytesPerSample;
						samplePos = desiredPos;

						// The tock is shorter by tickMark, so tick and tock differ by 2·tickMark
						// samples.
						desiredPos += (tickSamples - tickMark);
						beatSampleCount = (int) (Math.round(desiredPos) - Math.round(samplePos));
						tickPos = 0;
						for (int k = 0; k < beatSampleCount; k++) {
							writeLittleShort((short) Math.round(Math.sin(44100 * time) * pulseSample(tickPos, durationPersHalf)), o);
							time += 1.0 / 44100;
							tickPos += 1f / 44100;
						}
						byteCount += beatSampleCount * bytesPerSample;
						samplePos = desiredPos;
					}
					o.flush();
					o.close();
					// Put proper values in header
					r = new RandomAccessFile(file, "rw");
					r.seek(4);
					// The RIFF size is the file length minus 8, which is the data bytes plus the
					// remaining 36 header bytes.
					r.writeInt(Integer.reverseBytes(byteCount + 36));
					r.seek(40);
					r.writeInt(Integer.reverseBytes(byteCount));
					r.close();
				} catch (IOException e) {
					// The error goes to onPostExecute, which shows it; a partial file may remain.
					e.printStackTrace();
					return e;
				} catch (RuntimeException e) {
					e.printStackTrace();
					return e;
				} finally {
					try {
						if (o != null) {
							o.close();
						}
						if (r != null) {
							r.close();
						}
					} catch (IOException e) {
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
				// Runs on the UI thread; getActivity() is the current host after a rotation, or
				// null if none is attached.
				setBusy(WavFragment.this, false);
				TickActivity activity = (TickActivity) getActivity();
				if (activity != null) {
					activity.hideProgress();
					if (result != null) {
						Toast.makeText(activity, result.toString(), Toast.LENGTH_LONG).show();
					}
				}
			}

			@Override
			protected void onPreExecute() {
				// Set on the UI thread before doInBackground starts, so onStart can already see
				// it.
				setBusy(WavFragment.this, true);
			}
		}

		private boolean busy = false;

		static void setBusy(WavFragment f, boolean busy) {
			f.busy = busy;
		}

		@Override
		public void onCreate(Bundle b) {
			super.onCreate(b);
			// Keeps this instance, and with it the busy flag, across configuration changes instead
			// of recreating it.
			setRetainInstance(true);
		}

		public void startWav(String fileName, int gangab, float repere, float rate, int amplitude) {
			// The single null parameter is ignored; the task reads only its fields.
			new WavTask(fileName, gangab, repere, rate, amplitude).execute(new Object[]{null});
		}

		boolean isBusy() {
			return busy;
		}
	}

	private ProgressDialog progress;
	private final DecimalFormat secondsFormat = new DecimalFormat("0s"), millisFormat = new DecimalFormat("0.0ms");
	private final StringBuilder nameBuilder = new StringBuilder();
	private SeekBar ampliSeek, gangabSeek, reperSeek;
	private WavFragment wavFragment;	//Maintain WAV generation even on screen rotate
	private String[] schlagzahlen;

	static DecimalFormat getSecondsFormat(TickActivity f) {
		return f.secondsFormat;
	}

	static DecimalFormat getMillisFormat(TickActivity f) {
		return f.millisFormat;
	}

	private void showProgress() {
		this.progress = ProgressDialog.show(this, "Erzeuge Wav", "ABC", true, false);
	}

	/**
	 * Re-enables the generate button only when a dialog is showing; repeated calls do nothing.
	 */
	private void dismissProgress() {
		if (progress != null) {
			TickActivity.this.findViewById(R.id.generate_wav).setEnabled(true);
			progress.dismiss();
			progress = null;
		}
	}

	void hideProgress() {
		dismissProgress();
	}

	void updateFileName() {
		nameBuilder.setLength(0);
		int i = ((Spinner) findViewById(R.id.watch_frequency)).getSelectedItemPosition();
		// Example with the starting values: label_1s_0.1ms_310°, where the amplitude is the seek
		// bar value plus 240.
		nameBuilder.append(schlagzahlen[i]).append('_').append(secondsFormat.format(gangabSeek.getProgress())).append('_').append(millisFormat.format(reperSeek.getProgress() / 10f)).append('_').append(ampliSeek.getProgress() + 240).append('\u00b0');
		((EditText) findViewById(R.id.filename)).setText(nameBuilder.toString());
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.generate_wav) {
			showProgress();
			v.setEnabled(false);
			int[] schlagzahlenInt = getResources().getIntArray(R.array.schlagzahlen_int);
			// Both resource arrays drop their first entry, as schlagzahlen does in onCreate, so
			// the spinner position indexes labels and values alike.
			schlagzahlenInt = Arrays.copyOfRange(schlagzahlenInt, 1, schlagzahlenInt.length);
			String fileName = ((EditText) findViewById(R.id.filename)).getText().toString().trim();
			int gangab = gangabSeek.getProgress();
			float repere = reperSeek.getProgress() / 10f;
			// The array value is divided by 3600, giving beats per second; the task uses that as
			// rate.
			float rate = schlagzahlenInt[(((Spinner) findViewById(R.id.watch_frequency)).getSelectedItemPosition())] / 3600f;
			int amplitude = ampliSeek.getProgress() + 240;
			wavFragment.startWav(fileName, gangab, repere, rate, amplitude);
		}
	}

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		setContentView(R.layout.tick);

		// Reuses a retained fragment found by tag, so a running task is not duplicated after
		// recreation.
		wavFragment = (WavFragment) this.getSupportFragmentManager().findFragmentByTag("fragment");
		if (wavFragment == null) {
			wavFragment = new WavFragment();
			this.getSupportFragmentManager().beginTransaction().add(wavFragment, "fragment").commit();
		}

		schlagzahlen = getResources().getStringArray(R.array.schlagzahlen_ui);
		schlagzahlen = Arrays.copyOfRange(schlagzahlen, 1, schlagzahlen.length);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, schlagzahlen);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		final Spinner spin = (Spinner) findViewById(R.id.watch_frequency);
		spin.setAdapter(adapter);
		// Starts on the second-to-last beat rate.
		spin.setSelection(adapter.getCount() - 2);

		final TextView gangabValue = ((TextView) findViewById(R.id.gangab_value));
		final TextView reperValue = ((TextView) findViewById(R.id.repere_value));
		final TextView ampliValue = ((TextView) findViewById(R.id.ampli_value));

		gangabSeek = (SeekBar) findViewById(R.id.gangab);
		reperSeek = (SeekBar) findViewById(R.id.repere);
		ampliSeek = (SeekBar) findViewById(R.id.ampli);

		// Daily deviation from 0 to 50 seconds.
		gangabSeek.setMax(50);
		gangabSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				gangabValue.setText(getSecondsFormat(TickActivity.this).format(progress));
				updateFileName();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		// Moving the bar from 0 fires the listener, which fills the label and the file name. All
		// three seek bar fields must already be assigned, because updateFileName reads each of
		// them.
		gangabSeek.setProgress(1);

		// Beat error from 0 to 50 tenths, shown as 0.0 to 5.0 ms.
		reperSeek.setMax(50);
		reperSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				reperValue.setText(getMillisFormat(TickActivity.this).format(progress / 10f));
				updateFileName();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		reperSeek.setProgress(1);

		ampliSeek.setMax(100);	//240 to 340 degrees
		ampliSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				ampliValue.setText(Integer.toString(progress + 240) + "\u00b0");
				updateFileName();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		ampliSeek.setProgress(70);

		((Spinner) findViewById(R.id.watch_frequency)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long itemId) {
				updateFileName();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Shows the dialog again if a task is still running while the activity was stopped or
		// recreated.
		if (wavFragment.isBusy()) {
			showProgress();
		}
	}

	@Override
	protected void onStop() {
		// Closes the dialog before the activity stops, so it is not left attached to a stopped
		// window.
		dismissProgress();
		super.onStop();
	}
}
