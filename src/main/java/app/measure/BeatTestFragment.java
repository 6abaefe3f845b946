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

/**
 * Tracker callbacks write the live values into atomics, and the getters read them.
 */
public final class BeatTestFragment extends Fragment implements RecordingController.RecordingListener,
		SignalTracker.BufferSink, SignalTracker.TrackerListener {

	private int paperWidth;
	private int paperHeight;

	private int[] rates;
	private int[] amplitudeMin;
	private int[] amplitudeMax;
	private BeatErrorActivity activity;
	private final Handler handler = new Handler();
	private RecordingController process;

	private boolean running = false;
	private boolean finishing = false;
	private boolean pendingNotify = false;

	private MeasurementProcess measureResult;
	/** Lift angle in tenths of a degree from setGain; 0 until it is set. */
	private int gain;
	private Runnable pendingStopTask;

	/**
	 * Raw reference holding a Float; the getters cast it back.
	 */
	private final AtomicReference beatLevel = new AtomicReference(Float.valueOf(0.0f));
	private final AtomicInteger beatCount = new AtomicInteger();
	private final AtomicInteger timeTenths = new AtomicInteger();
	private final AtomicInteger progressCount = new AtomicInteger();
	/**
	 * -1 means no value has been received yet.
	 */
	private final AtomicInteger leftValue = new AtomicInteger(-1);
	private final AtomicInteger rightValue = new AtomicInteger(-1);
	private final AtomicInteger centerValue = new AtomicInteger(-1);
	private final AtomicInteger stepCount = new AtomicInteger();
	private final AtomicInteger currentSpeed = new AtomicInteger(-1);

	public boolean isRunning() {
		return running;
	}

	public boolean isBusy() {
		return running || finishing;
	}

	public void pause() {
	}

	public void resume() {
	}

	/**
	 * The gain is scaled by 10, so 25 becomes 2.5f. Without a controller it is kept for the next
	 * start.
	 */
	public void setGain(int gain) {
		this.gain = gain;
		if (process != null)
			process.setGain(gain / 10.0f);
	}

	private void cancelPendingStop() {
		if (pendingStopTask != null) {
			handler.removeCallbacks(pendingStopTask);
			pendingStopTask = null;
		}
	}

	@Override
	public void onAttach(Context context) {
		Context activity;
		if (context instanceof BeatErrorActivity) {
			activity = context;
		} else {
			// The cast throws ClassCastException if this fallback is not a BeatErrorActivity
			// either.
			activity = getActivity();
		}
		this.activity = (BeatErrorActivity) activity;

		if (this.activity != null) {
			loadRates(this.activity);
			// Restores keep-screen-on on the newly attached activity's window during a running
			// measurement.
			if (isRunning()) {
				this.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
			// Cancels the delayed stop that onDetach schedules while finishing, if the fragment is
			// reattached within 300 ms.
			cancelPendingStop();
		}

		super.onAttach(context);
	}

	public void setSize(int width, int height) {
		paperWidth = width;
		paperHeight = height;

		if (process != null) {
			process.setRange(width, height);
		}
	}

	public long startMeasure(long measurementId, float boxDimension, MeasurementProcess listener, float noiseLimit) {
		measureResult = listener;

		// Resets the live values so the getters do not report the previous run.
		currentSpeed.set(-1);
		stepCount.set(0);
		beatLevel.set(0.0f);
		beatCount.set(0);
		timeTenths.set(0);
		progressCount.set(0);

		running = true;
		ClockDatabase db = ClockDatabase.getInstance();
		int targetFrequencyHPH = gain != 0 ? gain : db.getHebewinkel(measurementId);
		// 0 from the database means unset. The value is in tenths, so the fallback 520 is passed
		// as 52.0f.
		if (targetFrequencyHPH == 0) {
			targetFrequencyHPH = 52 * 10;
		}
		process = new RecordingController(this, this, listener, boxDimension, targetFrequencyHPH / 10.0f, rates,
				measurementId, noiseLimit, this, amplitudeMin, amplitudeMax);
		// Applies a size that setSize stored before the controller existed.
		process.setRange(paperWidth, paperHeight);

		return process.getElapsedTime();
	}

	/**
	 * Synchronized because it is reached from tracker callbacks, the handler task and lifecycle
	 * methods.
	 */
	public synchronized void stopMeasure() {
		if (process != null) {
			process.stop();
			process = null;
		}
		currentSpeed.set(-1);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	@Override
	public void accept(ScrollingPaperView.DataSource yValues) {
		final BeatErrorActivity activity = this.activity;
		if (activity != null) {
			activity.showPaperData(yValues);
		}
	}

	@Override
	public void onDestroy() {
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
		if (running) {
			if (process != null) {
				process.setListener(null);
				process.addFilter(this);
			}
		}

		if (finishing) {
			Runnable stopTask = new Runnable() {

				@Override
				public void run() {
					stopMeasure();
				}
			};
			pendingStopTask = stopTask;
			// The stop is deferred by 300 ms; onAttach cancels it.
			handler.postDelayed(stopTask, 300);
		}

		super.onDetach();
	}

	@Override
	public void onReady() {
		if (activity != null) {
			activity.onMeasurementReady();
		} else {
			// Remembers the notification while no activity is attached.
			pendingNotify = true;
		}
	}

	@Override
	public void onFlush() {
		stopMeasure();
	}

	@Override
	public void onStop() {
		stopMeasure();
		activity = null;
		super.onStop();
	}

	/**
	 * Restart requested: ends the running recording; onFinished then frees the start button.
	 */
	public void onMeasureEnd() {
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
	 * The position is ignored; this returns the same value as getBeatCount.
	 */
	public int getBeatCountFor(long position) {
		return beatCount.get();
	}

	public int getBeatCount() {
		return beatCount.get();
	}

	public float getLevelFor(long position) {
		return ((Float) beatLevel.get()).floatValue();
	}

	public float getLevel() {
		return ((Float) beatLevel.get()).floatValue();
	}

	public float getTimeSecondsFor(long timeSamples) {
		return timeTenths.get() / 10.0f;
	}

	public float getTimeSeconds() {
		return timeTenths.get() / 10.0f;
	}

	public MeasurementProcess getResultListener() {
		return measureResult;
	}

	public int getStepCount() {
		return stepCount.get();
	}

	@Override
	public void onLevels(float level, float timeSec, int tickCount, int leftAvg, int rightAvg, int centerAmp) {
		beatLevel.set(level);
		// Stored in tenths: 12.34 s becomes 123, which reads back as 12.3.
		timeTenths.set(Math.round(timeSec * 10.0f));
		beatCount.set(tickCount);
		leftValue.set(leftAvg);
		rightValue.set(rightAvg);
		centerValue.set(centerAmp);
	}

	@Override
	public void onPeakRange(int peakStart, int peakMid, int peakMid2, int startSampleIndex, int i5, int i6) {
		Fragment activity = getParentFragment();
		if (activity instanceof PerformTestFragment) {
			((PerformTestFragment) activity).flashSignal();
		}
	}

	@Override
	public void onPeakStart(int peakStart) {
	}

	@Override
	public void onProgress(int speedHPH) {
		currentSpeed.set(speedHPH);
		TraceLog.logFlags(0, speedHPH, true);
	}

	@Override
	public void onDurationChanged(int durationSec) {
		progressCount.set(durationSec);
	}

	public int getProgressCount() {
		return progressCount.get();
	}

	@Override
	public void onFinished() {
		stopMeasure();
		// The controller is stopped before the flags are cleared, so isBusy stays true until then.
		running = false;
		finishing = false;

		Fragment activity = getParentFragment();
		if (activity instanceof PerformTestFragment) {
			((PerformTestFragment) activity).finishMeasurement();
		}
		pendingNotify = false;
	}

	public int getProcessStep() {
		// Read once: the tracker thread may null the field meanwhile.
		final RecordingController process = this.process;
		if (process != null) {
			return process.getLimiterState();
		} else {
			return 0;
		}
	}

	public int getCurrentSpeed() {
		return currentSpeed.get();
	}

	public ScrollingPaperView.DataSource getPaperRange(int width) {
		final RecordingController process = this.process;
		if (process != null) {
			return process.getChannelMeter(width);
		} else {
			return ScrollingPaperView.emptyDataSource;
		}
	}

	public ColorIndexSource getProcessData() {
		final RecordingController process = this.process;
		if (process != null) {
			return process.getPeakTracker();
		} else {
			return null;
		}
	}

	public void loadRates(Context context) {
		// Loaded only once per fragment instance.
		if (rates != null)
			return;
		Resources res = context.getResources();
		rates = res.getIntArray(R.array.schlagzahlen_int);
		// The first array entry is dropped. Each rate is then multiplied by 10 and divided by 3600
		// with integer division, so 18000 becomes 50 and 19800 becomes 55.
		rates = Arrays.copyOfRange(rates, 1, rates.length);
		for (int i = 0; i < rates.length; i++) {
			rates[i] = rates[i] * 10 / 3600;
		}

		amplitudeMax = res.getIntArray(R.array.amplitude_max);
		amplitudeMin = res.getIntArray(R.array.amplitude_min);
	}

}
