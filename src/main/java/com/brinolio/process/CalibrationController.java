package com.brinolio.process;

import app.cadence.PeriodDetector;

import java.io.File;

/**
 * Pipeline pro kalibraci ze souboru FLAC.
 *
 * <pre>
 * FlacReadProcess → NoiseProfileProcess → CalibrationStage → SignalTracker → PeriodDetector
 * </pre>
 *
 * <p>{@code CalibrationStage} po každém přijatém bloku požádá čtecí proces o dekódování dalšího,
 * dokud není {@link #calibrated}. Dokud není hotový profil šumu, bloky zahazuje.
 */
public final class CalibrationController extends Pipeline implements PeriodDetector.Listener {

    // ── Calibration listener ──

    /**
     * Výsledky kalibrace pro UI.
     */
    public interface CalibrationListener {
        /**
         * Voláno s hodnotou, kterou vrátil detektor period.
         */
        void onFrequency(float frequency);

        /** Voláno po doběhnutí SignalTrackeru, pokud kalibrace neproběhla. */
        void onCalibrationFailed();

    }

    // ── Pole ──

    /** Proces čtoucí kalibrační soubor. */
    private FlacReadProcess fileReader;

    /** Listener výsledků kalibrace. */
    private final CalibrationListener listener;

    /** Zda už detektor vrátil výsledek. */
    private volatile boolean calibrated = false;

    // ── Konstruktor ──

    /**
     * @param listener listener výsledků kalibrace.
     * @param dataFile FLAC soubor pro kalibraci.
     */
    public CalibrationController(CalibrationListener listener, File dataFile,
			int[] rates, int[] amplitudeMin, int[] amplitudeMax) {
		this.listener = listener;
		this.fileReader = new FlacReadProcess(dataFile);

		// Init control structure for given parameters
		final PeriodDetector detector = new PeriodDetector(
				44100.0F, 52.0F, rates, 0.0F, amplitudeMin, amplitudeMax, this);

		final SignalTracker tracker = new SignalTracker(44100.0F, new SignalTracker.TrackerListener[] { detector }, null);
		final NoiseProfileProcess noiseProfileProcess = new NoiseProfileProcess(44100.0F);
		final CalibrationStage calibrationStage = new CalibrationStage();
		noiseProfileProcess.setProgressListener(new NoiseProfileProcess.ProgressListener() {

			@Override
			public void onProgress(int progress, int total) {}

			@Override
			public void onDone() {
				// Called on the noise profile thread when the profile is ready. Blocks are passed
				// on only from then on.
				calibrationStage.requestFinish();
			}
        });
		tracker.setListener(new QueuedProcess.ProcessCallback() {
            @Override
			public void onStarted(QueuedProcess process) {

            }

            @Override
			public void onFinished(QueuedProcess process) {
                // Reached when the tracker finishes without a detector result, e.g. when the file
                // ran out first.
                if (!calibrated) {
					listener.onCalibrationFailed();
                }
            }
        });

		chain(fileReader, noiseProfileProcess);
		chain(noiseProfileProcess, calibrationStage);
		chain(calibrationStage, tracker);

		// Only the first block is decoded here; every later block is pulled by CalibrationStage.
		start2(fileReader);
    }

	// ── PeriodDetector.Listener ──

	@Override
	public void onUnstable() {
	}

    /**
     * Označí kalibraci za hotovou, předá hodnotu listeneru a zastaví pipeline.
     */
    @Override
    public void onCalibrated(float frequency, int minAmplitude, int maxAmplitude) {
        // Set before stop so the tracker's onFinished does not also report a missing calibration.
        calibrated = true;
		listener.onFrequency(frequency);
		stop();
	}

	@Override
	public void onStopped() {
	}

	@Override
	public void onSpeedLevel(int level) {
	}

	@Override
	public void onSample(int position, long timeMs, int predictedBeat,
                         float periodDeviation, float rate, float beatErrorCorrection,
                         int amplitude, boolean forward, float drift,
                         int level, int altLevel, int amplitudeLevel) {
	}

    // ── CalibrationStage ──

    /**
     * Propouští bloky dál až po dokončení profilu šumu a po každém bloku žádá
     * čtecí proces o další data, dokud není kalibrováno.
     */
    final class CalibrationStage extends QueuedProcess {
        @Override
        protected void processBuffer(Pipeline.Frame buffer) {
			// Blocks that arrive before the noise profile is done or after calibration are
			// returned to the pool.
			if (finishing && !calibrated)
                forwardToChildren(buffer);
            else
                releaseBuffer(buffer);
            // Each block pulls the next one, so only about one block is in flight and no queue
            // fills. Decoding then runs on this stage's thread. Once calibrated, pulling stops.
            if (!calibrated) {
				fileReader.decodeStep();
            }
        }

        /** Nastaví se po dokončení profilu šumu. */
		private boolean finishing = false;

		/**
		 * Called from the noise profile thread.
		 */
		void requestFinish() {
            finishing = true;
        }
    }
}
