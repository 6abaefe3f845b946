package com.brinolio.process;

import android.media.AudioRecord;

import audio.MeasurementProcess;
import audio.ProcessHelper;

import java.util.Arrays;

/**
 * Zdrojový proces, který čte buffery z {@link AudioRecord}.
 *
 * <p>Nepoužívá frontu zpráv: čte buffery ve vlastní smyčce, dokud není požádáno
 * o zastavení ({@link #requestStop()}).
 *
 * <p>Prvních {@value #WARMUP_BLOCKS} bloků se nepředává dál, ale vrací se do poolu.
 * Po prvním čtení se spočte {@link #startValue} přes {@link audio.ProcessHelper#computeStartValue}.
 */
public final class AudioRecordProcess extends MeasurementProcess {

    /** Hodnota spočtená z recorderu po prvním čtení. */
    private int startValue = 0;

	/** Počet úvodních bloků, které se nepředávají dál. */
	private static final int WARMUP_BLOCKS = 5;

	/** Zdrojový recorder. */
    private final AudioRecord recorder;
	/** Pořadí čteného bloku, počítáno od 1. */
	private int readCount = 1;
	/** Čas posledního zahozeného úvodního bloku. */
	private long lastReadTime;

    public AudioRecordProcess(AudioRecord recorder) {
        super();
        this.recorder = recorder;
    }

    /**
     * Never called: runMessages is overridden and does not read the queue.
     */
    @Override
    protected void processBuffer(Pipeline.Frame buffer) {
        // Data-pull: messages are not used, loop is driven in runMessages()
    }

    /**
     * Spustí {@link AudioRecord#startRecording()} a čte buffery, dokud není požádáno o zastavení.
     * Potom recorder zastaví, uvolní a zastaví děti.
     */
    @Override
    protected void runMessages() {
		// The loop ends only when stopRequested is set, typically by requestStop from another
		// thread.
		recorder.startRecording();
		boolean firstTime = true;
		while (!stopRequested) {
            Pipeline.Frame buffer = obtainBuffer();
			int read = recorder.read(buffer.samples, 0, buffer.samples.length);
			// What a short read or an error code leaves unfilled is silence, not stale pooled data.
			Arrays.fill(buffer.samples, Math.max(read, 0), buffer.samples.length, (short) 0);
			if (firstTime) {
				// Computed once, after the first read.
				startValue = ProcessHelper.computeStartValue(recorder);
				firstTime = false;
			}
			// readCount starts at 1, so reads 1 to 5 go back to the pool and the 6th read is the
			// first one forwarded.
			if (readCount > WARMUP_BLOCKS) {
				forwardToChildren(buffer);
			} else {
				releaseBuffer(buffer);
				// Ends up holding the time of the 5th discarded block.
				lastReadTime = System.currentTimeMillis();
			}
			readCount++;
		}
		// The recorder is released here, so this process cannot be started again.
		recorder.stop();
        recorder.release();
        requestStop();
        // Children get their stop marker after every frame already forwarded, since their queues
        // are FIFO.
        stopChildren();
    }

	 /** Hodnota spočtená při prvním čtení. */
	public int getStartValue() {
		return startValue;
	}
}
