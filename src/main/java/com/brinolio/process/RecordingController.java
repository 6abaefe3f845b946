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
	private final SignalTracker tracker;
	private final PeriodDetector detector;
	private final ChartDataSeries rateSeries = new ChartDataSeries(false, true, true, true, false);
	private final ChartDataSeries driftSeries = new ChartDataSeries(false, false, true, false, true);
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
                               float sampleRate, float liftAngle,
                               int[] rates, long clockId, float fixedRate,
                               SignalTracker.BufferSink bufferSink, int[] amplitudeMin, int[] amplitudeMax) {
        this.listener = listener;
        this.sampleRate = sampleRate;
        this.meter = new MeasurementWriter(clockId);
        this.historyTracker = new ColorIndexSource();

		// A non-positive fixedRate is passed on as 0. The same rule is applied for
		// PeriodDetector below.
		this.meter.writeParameters(sampleRate, liftAngle, fixedRate > 0 ? fixedRate : 0);

		this.detector = new PeriodDetector(sampleRate, liftAngle, rates,
				fixedRate > 0 ? fixedRate : 0, amplitudeMin, amplitudeMax,
				this);
		// Tracker listeners are notified in array order: detector first, then sinkListener.
		this.tracker = new SignalTracker(sampleRate, new SignalTracker.TrackerListener[] {
				detector, sinkListener }, bufferSink);
        // Noise profile process — once done, connects the tracker and starts the FLAC writer
		final NoiseProfileProcess noiseProfile = new NoiseProfileProcess(sampleRate);
		noiseProfile.setProgressListener(new NoiseProfileProcess.ProgressListener() {
            @Override public void onProgress(int progress, int total) {}
            // Runs on the noise profile thread, from inside its processBuffer.
            @Override public void onDone() {
				chain(noiseProfile, tracker);
				// Wall-clock milliseconds become the FLAC base name and the name given to
				// meter.start.
				String name = Long.toString(System.currentTimeMillis());
				// From now on the writer, not the noise profile, reports completion. This stops
				// onFinished from firing twice.
				noiseProfile.setListener(null);
				startWriter(tracker, name);
            }
        });

        // Connect audioRecorder → noiseProfile
		chain(audioRecorder, noiseProfile);
		// Until the profile is done this reports finish, covering a stop before any writer exists.
		noiseProfile.setListener(this);

		// Monotonic clock, separate from the clockId argument passed to MeasurementWriter.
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
    public void onCalibrated(float frequency, int minAmplitude, int maxAmplitude) {
		// Tracker bounds are set before the measurement starts.
		tracker.setBounds(minAmplitude, maxAmplitude);
        try {
			// If starting fails, recording continues and the duration is still reported.
			meter.start(0, frequency, currentName);
        } catch (IOException ignored) {}
		if (listener != null)
			listener.onBeatsPerHour(Math.round(frequency * 3600f));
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
    public void onSpeedLevel(int level) {
		if (listener != null)
			listener.onProgress(level);
    }

    @Override
    public void onSample(int position, long timeMs, int predictedBeat,
                         float periodDeviation, float rate, float beatErrorCorrection,
                         int amplitude, boolean forward, float drift,
                         int level, int altLevel, int amplitudeLevel) {
		tracker.onTick(predictedBeat);
		int roundedRate = Math.round(rate);
		// Converts samples to milliseconds without sign. For example, at 44100 Hz a
		// beatErrorCorrection of -441 gives 10.
		float beatErrorMs = Math.abs(beatErrorCorrection / (sampleRate / 1000f));
		int index = rateSeries.addPoint(timeMs, rate);
		// Stored in tenths, so 12.34 becomes 123. A NaN value rounds to 0.
		driftSeries.addPoint(timeMs, Math.round(drift * 10));
		if (historyTracker != null)
			historyTracker.addEntry(index, level);
		if (listener != null)
			listener.onLevels(rate, beatErrorMs, amplitude,
					level, altLevel, amplitudeLevel);
		meter.writeSample(position, timeMs, roundedRate, Math.round(drift * 10), beatErrorMs, amplitude, level,
				altLevel, amplitudeLevel, rate);
	}

    // ── Getters ──

    /**
     * Vrátí zdroj dat pro vykreslení.
     *
     * @param plotMode 1 = rateSeries, 2 = snapshot SignalTrackeru, jinak driftSeries.
     * @return zdroj dat pro rendering.
     */
	public ScrollingPaperView.DataSource getChannelMeter(int plotMode) {
        switch (plotMode) {
            case 1:
				return rateSeries;
            case 2:
				return tracker.getSnapshot();
            default:
				return driftSeries;
        }
    }

    /** Vrátí id měření ze zapisovače. */
    public long getMeasurementId() {
		return meter.getMeasurementId();
    }

	/** Aktuální mód detektoru period. */
	public int getDetectorMode() {
		return detector.getMode();
    }

	public ColorIndexSource getPeakTracker() {
		return historyTracker;
    }

    // ── Setters ──

    /**
     * Přidá další listener do SignalTrackeru.
     */
	public void addFilter(SignalTracker.TrackerListener listener) {
		tracker.addListener(listener);
    }

	public void setListener(RecordingListener listener) {
		this.listener = listener;
    }

    /** Passes the lift angle in degrees to the period detector. */
	public void setLiftAngle(float liftAngle) {
		detector.setLiftAngle(liftAngle);
    }

    public void setIntegrationTimes(int integration, int maxIntegration) {
		detector.setLimits(integration, maxIntegration);
    }

    // ── RecordingListener ──

    /**
     * UI callbacky pro záznam a měření.
     */
    public interface RecordingListener {
		void onReady();

		void onProgress(int level);

		void onLevels(float rate, float beatError, int amplitude,
                      int level, int altLevel, int amplitudeLevel);

        /** Hodnota kalibrace přepočtená na celé číslo (× 3600). */
		void onBeatsPerHour(int beatsPerHour);

        /** Voláno po doběhnutí zápisu FLAC. */
		void onFinished();
    }
}
