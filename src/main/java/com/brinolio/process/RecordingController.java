package com.brinolio.process;

import android.os.SystemClock;

import com.brinolio.TPApp;
import com.brinolio.views.ScrollingPaperView;

import audio.MeasurementProcess;
import chart.ChartDataSeries;
import app.cadence.PeriodDetector;
import colors.ColorIndexSource;
import app.measure.MeasurementWriter;
import trace.TraceLog;

import java.io.File;
import java.io.IOException;

/**
 * Pipeline pro živý záznam.
 *
 * <p>Na rozdíl od {@link CalibrationController}, která čte data ze souboru,
 * tato třída zpracovává zvuk ze zdrojového procesu:</p>
 *
 * <pre>
 * audioRecorder → NoiseProfileProcess → SignalTracker → WriteFlacProcess (FLAC soubory)
 *                                            ↓
 *                                      PeriodDetector
 * </pre>
 *
 * <p>SignalTracker a WriteFlacProcess se připojí až po dokončení profilu šumu.</p>
 */
public final class RecordingController extends Pipeline implements PeriodDetector.Listener, QueuedProcess.ProcessCallback {

    // ── Pole ──

	private final float sampleRate;
	private final long startTime;
	/** Zapisovač měření. */
	private final MeasurementWriter meter;
	private final ColorIndexSource historyTracker;
	/** Sledovač signálu, kterému se předávají bloky po profilu šumu. */
	private final SignalTracker pipeline;
	private final PeriodDetector limiter;
	private final ChartDataSeries displayMeter = new ChartDataSeries(false, true, true, true, false);
	private final ChartDataSeries peakMeter = new ChartDataSeries(false, false, true, false, true);
	/** Listener UI vrstvy. */
	private RecordingListener listener;
	/** Základ názvu FLAC souborů. */
	private String currentName;
	/** Zda už bylo měření zastaveno. */
	private boolean stopped = false;

    // ── Konstruktor a lifecycle ──

    public RecordingController(RecordingListener listener,
                               SignalTracker.TrackerListener sinkListener,
                               MeasurementProcess audioRecorder,
                               float sampleRate, float wheelDiam,
                               int[] periodOffsets, long startTime, float fixedDuration,
                               SignalTracker.BufferSink bufferSink, int[] deltaX, int[] fontRange) {
        this.listener = listener;
        this.sampleRate = sampleRate;
        this.meter = new MeasurementWriter(startTime);
        this.historyTracker = new ColorIndexSource();

		// A non-positive fixedDuration is passed on as 0. The same rule is applied for
		// PeriodDetector below.
		this.meter.writeParameters(sampleRate, wheelDiam, fixedDuration > 0 ? fixedDuration : 0);

		this.limiter = new PeriodDetector(sampleRate, wheelDiam, periodOffsets,
				fixedDuration > 0 ? fixedDuration : 0, deltaX, fontRange,
				this);
		// Tracker listeners are notified in array order: limiter first, then sinkListener.
		this.pipeline = new SignalTracker(sampleRate, new SignalTracker.TrackerListener[] {
				limiter, sinkListener }, bufferSink);
        // Noise profile process — once done, connects the tracker and starts the FLAC writer
		final NoiseProfileProcess noiseProfile = new NoiseProfileProcess(sampleRate);
		noiseProfile.setProgressListener(new NoiseProfileProcess.ProgressListener() {
            @Override public void onProgress(int progress, int total) {}
            // Runs on the noise profile thread, from inside its processBuffer.
            @Override public void onDone() {
				chain(noiseProfile, pipeline);
				// Wall-clock milliseconds become the FLAC base name and the name given to
				// meter.start.
				String name = Long.toString(System.currentTimeMillis());
				// From now on the writer, not the noise profile, reports completion. This stops
				// onFinished from firing twice.
				noiseProfile.setListener(null);
				startWriter(pipeline, name);
            }
        });

        // Connect audioRecorder → noiseProfile
		chain(audioRecorder, noiseProfile);
		// Until the profile is done this reports finish, covering a stop before any writer exists.
		noiseProfile.setListener(this);

		// Monotonic clock, separate from the startTime argument passed to MeasurementWriter.
		this.startTime = SystemClock.elapsedRealtime();
		start2(audioRecorder);
    }

	/** Připojí za daný proces zápis FLAC souborů. */
	private void startWriter(QueuedProcess source, String fileName) {
		File dir = TPApp.getInstance().getPreferredSoundDir();
		this.currentName = fileName;
		// No FlacListener, so write errors reach only Crashlytics.
		WriteFlacProcess writer = new WriteFlacProcess(dir, fileName, null);

		chain(source, writer);

		// The writer calls onFinished after its onFinish, so the UI hears of it only once the last
		// FLAC file is closed.
		writer.setListener(this);
    }

    // ── QueuedProcess.ProcessCallback ──


    @Override public void onStarted(QueuedProcess process) {}

    /**
     * Called on a process thread, not the UI thread.
     */
    @Override
    public void onFinished(QueuedProcess process) {
		if (listener != null)
			listener.onFinished();
	}

    // ── PeriodDetector.Listener ──

    @Override public void onUnstable() {
		if (listener != null)
			listener.onReady();
    }

    @Override
    public void onCalibrated(float adjustedRpmStart, int fastMean, int slowMean) {
		// Tracker bounds are set before the measurement starts.
		pipeline.setBounds(fastMean, slowMean);
        try {
			// If starting fails, recording continues and the duration is still reported.
			meter.start(0, adjustedRpmStart, currentName);
        } catch (IOException ignored) {}
		if (listener != null)
			listener.onDurationChanged(Math.round(adjustedRpmStart * 3600f));
    }

    @Override
    public void onStopped() {
		// Repeated stop callbacks reset the trace and stop the meter only once.
		if (!stopped) {
			stopped = true;
			TraceLog.reset();
			meter.stop();
        }
    }

    @Override
    public void onSpeedLevel(int autoAddedTimesOnLimiter) {
		if (listener != null)
			listener.onProgress(autoAddedTimesOnLimiter);
    }

    @Override
    public void onSample(int displayIndex, long eventTime, int pulseWidth,
                         float timeLeft, float timeRight, float effectiveTime,
                         int type, boolean prefMeanMode, float rpmEvenNaN,
                         int width, int prefMean, int duration) {
		pipeline.onTick(pulseWidth);
		int qpPwm = Math.round(timeRight);
		// Converts samples to milliseconds without sign. For example, at 44100 Hz an effectiveTime
		// of -441 gives 10.
		float effectiveThres = Math.abs(effectiveTime / (sampleRate / 1000f));
		int level = displayMeter.addPoint(eventTime, timeRight);
		// Stored in tenths, so 12.34 becomes 123. A NaN value rounds to 0.
		peakMeter.addPoint(eventTime, Math.round(rpmEvenNaN * 10));
		if (historyTracker != null)
			historyTracker.addEntry(level, width);
		if (listener != null)
			listener.onLevels(timeRight, effectiveThres, type,
					width, prefMean, duration);
		meter.writeSample(displayIndex, eventTime, qpPwm, Math.round(rpmEvenNaN * 10), effectiveThres, type, width,
				prefMean, duration, timeRight);
	}

    // ── Getters ──

    /**
     * Vrátí zdroj dat pro vykreslení.
     *
     * @param plotMode 1 = displayMeter, 2 = snapshot SignalTrackeru, jinak peakMeter.
     * @return zdroj dat pro rendering.
     */
	public ScrollingPaperView.DataSource getChannelMeter(int plotMode) {
        switch (plotMode) {
            case 1:
				return displayMeter;
            case 2:
				return pipeline.getSnapshot();
            default:
				return peakMeter;
        }
    }

    /** Vrátí id měření ze zapisovače. */
    public long getElapsedTime() {
		return meter.getMeasurementId();
    }

	/** Aktuální mód detektoru period. */
	public int getLimiterState() {
		return limiter.getMode();
    }

	public ColorIndexSource getPeakTracker() {
		return historyTracker;
    }

    // ── Setters ──

    /**
     * Přidá další listener do SignalTrackeru.
     */
	public void addFilter(SignalTracker.TrackerListener listener) {
		pipeline.addListener(listener);
    }

	public void setListener(RecordingListener listener) {
		this.listener = listener;
    }

    /** Předá hodnotu detektoru period jako průměr kola. */
	public void setGain(float gain) {
		limiter.setLiftAngle(gain);
    }

    public void setRange(int start, int finish) {
		limiter.setLimits(start, finish);
    }

    // ── RecordingListener ──

    /**
     * UI callbacky pro záznam a měření.
     */
    public interface RecordingListener {
		void onReady();

		void onProgress(int level);

		void onLevels(float rpm, float absRpm, int state,
                      int timeLevel, int finalLevel, int duration);

        /** Hodnota kalibrace přepočtená na celé číslo (× 3600). */
		void onDurationChanged(int durationSec);

        /** Voláno po doběhnutí zápisu FLAC. */
		void onFinished();
    }
}
