/*
 * Connects a measurement screen to a RecordingController. startMeasure resets the shared readings
 * and builds a controller from the lift angle, the integration times and the rate and amplitude
 * tables. The fragment is passed to that controller as its listener and buffer sink. Its callbacks
 * store results in atomic fields, which the getters read. Screen work goes to the attached
 * BeatErrorActivity or to the parent PerformTestFragment. The instance is retained across activity
 * recreation, so in onDetach the running and finishing flags decide whether the controller just
 * loses its listener or is stopped after 300 ms, a stop that onAttach can cancel.
 */
package app.measure;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import audio.MeasurementProcess;
import colors.ColorIndexSource;
import trace.TraceLog;

import com.brinolio.BeatErrorActivity;
import com.brinolio.ClockDatabase;
import com.brinolio.PerformTestFragment;
import com.brinolio.R;
import com.brinolio.process.RecordingController;
import com.brinolio.process.SignalTracker;
import com.brinolio.views.ScrollingPaperView;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public final class BeatTestFragment extends Fragment implements RecordingController.RecordingListener,
		SignalTracker.BufferSink, SignalTracker.TrackerListener {

	/**
	 * Kept here until a controller exists; startMeasure passes these times on to each new
	 * controller.
	 */
	private int integrationTime;
	private int maxIntegrationTime;

	/**
	 * Tables filled once by loadRates; they stay null until an attach with a BeatErrorActivity,
	 * and startMeasure hands them to the controller as they are.
	 */
	private int[] rates;
	private int[] amplitudeMin;
	private int[] amplitudeMax;
	private BeatErrorActivity activity;
	private final Handler handler = new Handler();
	private RecordingController process;

	/**
	 * running is set by startMeasure and cleared only in onFinished; stopMeasure leaves it alone.
	 */
	private boolean running = false;
	/**
	 * Set by onMeasureEnd, so that a detach during the wind-down schedules the delayed stop.
	 */
	private boolean finishing = false;
	/**
	 * Holds an onReady that came with no activity attached, until onStart can deliver it.
	 */
	private boolean pendingNotify = false;

	private MeasurementProcess source;
	/** Lift angle in tenths of a degree from setLiftAngle; 0 until it is set. */
	private int liftAngleTenths;
	/**
	 * Stop posted by onDetach, kept so that onAttach and onDestroy can remove it before it runs.
	 */
	private Runnable pendingStopTask;

	/**
	 * Atomic holders, because the callbacks write these while the getters read them; -1 in the
	 * level fields means no value has been reported yet.
	 */
	private final AtomicReference rate = new AtomicReference(Float.valueOf(0.0f));
	private final AtomicInteger amplitude = new AtomicInteger();
	private final AtomicInteger beatErrorTenths = new AtomicInteger();
	private final AtomicInteger beatsPerHour = new AtomicInteger();
	private final AtomicInteger level = new AtomicInteger(-1);
	private final AtomicInteger altLevel = new AtomicInteger(-1);
	private final AtomicInteger amplitudeLevel = new AtomicInteger(-1);
	private final AtomicInteger stepCount = new AtomicInteger();
	private final AtomicInteger signalLevel = new AtomicInteger(-1);

	public boolean isRunning() {
		return running;
	}

	/**
	 * Also true in the window after onMeasureEnd until onFinished clears both flags.
	 */
	public boolean isBusy() {
		return running || finishing;
	}

	public void pause() {
	}

	public void resume() {
	}

	/**
	 * The angle is in tenths of a degree, so 525 becomes 52.5f. Without a controller it is kept for
	 * the next start.
	 */
	public void setLiftAngle(int liftAngleTenths) {
		this.liftAngleTenths = liftAngleTenths;
		if (process != null)
			process.setLiftAngle(liftAngleTenths / 10.0f);
	}

	private void cancelPendingStop() {
		if (pendingStopTask != null) {
			handler.removeCallbacks(pendingStopTask);
			pendingStopTask = null;
		}
	}

	@Override
	public void onAttach(Context context) {
		// Uses the context if it is a BeatErrorActivity, otherwise the host activity; the cast
		// below throws if that host is of another type.
		Context activity;
		if (context instanceof BeatErrorActivity) {
			activity = context;
		} else {
			activity = getActivity();
		}
		this.activity = (BeatErrorActivity) activity;

		if (this.activity != null) {
			loadRates(this.activity);
			// A retained fragment that reattaches mid-run keeps the new window's screen on.
			if (isRunning()) {
				this.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
			// Cancels the delayed stop that onDetach schedules while finishing, if the fragment is
			// reattached within 300 ms.
			cancelPendingStop();
		}

		super.onAttach(context);
	}

	public void setIntegrationTimes(int integrationTime, int maxIntegrationTime) {
		this.integrationTime = integrationTime;
		this.maxIntegrationTime = maxIntegrationTime;

		if (process != null) {
			process.setIntegrationTimes(integrationTime, maxIntegrationTime);
		}
	}

	public long startMeasure(long clockId, float sampleRate, MeasurementProcess source, float fixedRateHz) {
		this.source = source;

		// Clears the readings so the getters never show values from an earlier run.
		signalLevel.set(-1);
		stepCount.set(0);
		rate.set(0.0f);
		amplitude.set(0);
		beatErrorTenths.set(0);
		beatsPerHour.set(0);

		running = true;
		ClockDatabase db = ClockDatabase.getInstance();
		// Order of precedence: a value from setLiftAngle, then the value ClockDatabase returns for
		// the clock, then 520; with none set and 0 stored, the controller gets 52.0.
		int liftAngleTenths = this.liftAngleTenths != 0 ? this.liftAngleTenths : db.getHebewinkel(clockId);
		if (liftAngleTenths == 0) {
			liftAngleTenths = 52 * 10;
		}
		process = new RecordingController(this, this, source, sampleRate, liftAngleTenths / 10.0f, rates,
				clockId, fixedRateHz, this, amplitudeMin, amplitudeMax);
		// Applies the times that setIntegrationTimes stored before the controller existed.
		process.setIntegrationTimes(integrationTime, maxIntegrationTime);

		// The caller gets the id that the new controller reports for this run.
		return process.getMeasurementId();
	}

	/**
	 * Calling it again is harmless: process is already null, so only signalLevel is reset.
	 */
	public synchronized void stopMeasure() {
		if (process != null) {
			process.stop();
			process = null;
		}
		signalLevel.set(-1);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retained so the controller and readings survive recreation of the activity.
		setRetainInstance(true);
	}

	@Override
	public void accept(ScrollingPaperView.DataSource yValues) {
		// Reads the field once, because onStop can set it to null.
		final BeatErrorActivity activity = this.activity;
		if (activity != null) {
			activity.showPaperData(yValues);
		}
	}

	@Override
	public void onDestroy() {
		// Keeps a posted delayed stop from running after the fragment is destroyed.
		cancelPendingStop();
		super.onDestroy();
	}

	@Override
	public void onStart() {
		if (activity == null) {
			activity = (BeatErrorActivity) getActivity();
		}
		// Hands on a ready notification that came while no activity was attached.
		if (pendingNotify && activity != null) {
			pendingNotify = false;
			activity.onMeasurementReady();
		}
		super.onStart();
	}

	@Override
	public void onDetach() {
		// While running, the controller keeps recording with this fragment as a filter instead of
		// a listener; onMeasureStart sets the listener back.
		if (running) {
			if (process != null) {
				process.setListener(null);
				process.addFilter(this);
			}
		}

		// Defers the stop by 300 ms, so a quick reattach can cancel it in onAttach.
		if (finishing) {
			Runnable stopTask = new Runnable() {

				@Override
				public void run() {
					stopMeasure();
				}
			};
			pendingStopTask = stopTask;
			handler.postDelayed(stopTask, 300);
		}

		super.onDetach();
	}

	@Override
	public void onReady() {
		// Without an activity the notice is kept in pendingNotify, which onStart delivers.
		if (activity != null) {
			activity.onMeasurementReady();
		} else {
			pendingNotify = true;
		}
	}

	@Override
	public void onFlush() {
		stopMeasure();
	}

	@Override
	public void onStop() {
		// After this, onReady calls only set pendingNotify, because the activity is dropped.
		stopMeasure();
		activity = null;
		super.onStop();
	}

	/**
	 * Restart requested: ends the running recording; onFinished then frees the start button.
	 */
	public void onMeasureEnd() {
		// Sets finishing before stopping, so that a detach before onFinished still schedules the
		// delayed stop.
		if (isBusy()) {
			finishing = true;
			stopMeasure();
		}
	}

	/**
	 * Keep measuring: a running recording reports to this fragment again.
	 */
	public void onMeasureStart() {
		if (running && process != null) {
			process.setListener(this);
		}
	}

	public void clearPendingNotify() {
		pendingNotify = false;
	}

	/**
	 * The position is ignored; this returns the same value as getAmplitude.
	 */
	public int getAmplitudeAt(long position) {
		return amplitude.get();
	}

	public int getAmplitude() {
		return amplitude.get();
	}

	/**
	 * The position is ignored; the result is the same as getRate.
	 */
	public float getRateAt(long position) {
		return ((Float) rate.get()).floatValue();
	}

	public float getRate() {
		return ((Float) rate.get()).floatValue();
	}

	public float getBeatErrorAt(long timeSamples) {
		// The stored tenths come back as a float: 123 becomes 12.3.
		return beatErrorTenths.get() / 10.0f;
	}

	public float getBeatError() {
		return beatErrorTenths.get() / 10.0f;
	}

	public MeasurementProcess getSource() {
		return source;
	}

	public int getStepCount() {
		return stepCount.get();
	}

	@Override
	public void onLevels(float rate, float beatError, int amplitude, int level, int altLevel, int amplitudeLevel) {
		this.rate.set(rate);
		// Stored in tenths: 12.34 ms becomes 123, which reads back as 12.3.
		beatErrorTenths.set(Math.round(beatError * 10.0f));
		this.amplitude.set(amplitude);
		this.level.set(level);
		this.altLevel.set(altLevel);
		this.amplitudeLevel.set(amplitudeLevel);
	}

	@Override
	public void onPeakRange(int la, int lp, int le, int ra, int rp, int re) {
		// Each peak range only makes a PerformTestFragment parent flash; the six values are not
		// used.
		Fragment parent = getParentFragment();
		if (parent instanceof PerformTestFragment) {
			((PerformTestFragment) parent).flashSignal();
		}
	}

	@Override
	public void onPeakStart(int peakStart) {
	}

	@Override
	public void onProgress(int signalLevel) {
		this.signalLevel.set(signalLevel);
		TraceLog.logFlags(0, signalLevel, true);
	}

	@Override
	public void onBeatsPerHour(int beatsPerHour) {
		this.beatsPerHour.set(beatsPerHour);
	}

	public int getBeatsPerHour() {
		return beatsPerHour.get();
	}

	@Override
	public void onFinished() {
		// The controller is stopped and both flags are cleared before the parent is told, so the
		// parent sees isBusy false.
		stopMeasure();
		running = false;
		finishing = false;

		Fragment parent = getParentFragment();
		if (parent instanceof PerformTestFragment) {
			((PerformTestFragment) parent).finishMeasurement();
		}
		// Drops any ready notice still waiting, so onStart does not deliver it after the run.
		pendingNotify = false;
	}

	public int getDetectorMode() {
		// Read once: the tracker thread may null the field meanwhile.
		final RecordingController process = this.process;
		if (process != null) {
			return process.getDetectorMode();
		} else {
			return 0;
		}
	}

	public int getSignalLevel() {
		return signalLevel.get();
	}

	public ScrollingPaperView.DataSource getPaperRange(int viewType) {
		// Same single read as getDetectorMode; with no controller the view gets the shared empty
		// data source.
		final RecordingController process = this.process;
		if (process != null) {
			return process.getChannelMeter(viewType);
		} else {
			return ScrollingPaperView.emptyDataSource;
		}
	}

	public ColorIndexSource getColorIndexes() {
		final RecordingController process = this.process;
		if (process != null) {
			// Callers get null when no controller exists.
			return process.getPeakTracker();
		} else {
			return null;
		}
	}

	public void loadRates(Context context) {
		// Loaded only once; later attaches reuse these arrays.
		if (rates != null)
			return;
		Resources res = context.getResources();
		rates = res.getIntArray(R.array.schlagzahlen_int);
		// Drops the first resource entry, so index 0 of rates matches the second entry.
		rates = Arrays.copyOfRange(rates, 1, rates.length);
		for (int i = 0; i < rates.length; i++) {
			// Multiplies before dividing, so integer division loses less: 28800 becomes 80 and
			// 21600 becomes 60.
			rates[i] = rates[i] * 10 / 3600;
		}

		amplitudeMax = res.getIntArray(R.array.amplitude_max);
		amplitudeMin = res.getIntArray(R.array.amplitude_min);
	}

}
