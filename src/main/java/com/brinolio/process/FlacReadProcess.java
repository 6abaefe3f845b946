package com.brinolio.process;

import com.brinolio.flac.FlacFile;

import audio.MeasurementProcess;

import java.io.File;

/**
 * Decodes only on request via decodeStep. Its own thread just waits for the stop marker.
 */
public final class FlacReadProcess extends MeasurementProcess implements FlacFile.FlacListener {

    /** Zdrojový soubor k dekódování. */
	private final File file;
	private final FlacDecoder decoder;

	FlacReadProcess(File flacFile) {
		this.file = flacFile;
		this.decoder = new FlacDecoder();
    }

    @Override
    public void onReadError(int errorCode) {

    }

    @Override
    protected void runMessages() {
		// The file stays open until the stop marker is processed, then is closed on this thread.
		// A file that does not open ends the run at once, so the later stages still finish.
		if (decoder.openFlacFileForCalcF(file) == 0) {
			decodeStep();
		} else {
			requestStop();
		}
		super.runMessages();
		decoder.closeOpenedForCalcF();
		// The partly filled block goes back to the pool; once closed, nothing decodes into it.
		if (decoder.currentBlock != null) {
			releaseBuffer(decoder.currentBlock);
		}
    }

    @Override
    protected void processBuffer(Pipeline.Frame samples) {
        forwardToChildren(samples);
    }

    @Override
    public void onProgress(int sampleNumber) {}

    @Override
    public void onReadFinished() {}

    /**
     * Dekóduje další frame souboru; na konci souboru požádá o zastavení.
     */
    void decodeStep() {
		decoder.decodeNext();
    }
    // ── FlacDecoder ──

    /**
     * Dekodér, který skládá dekódované vzorky do bufferů a plné buffery předává dál
     * přes {@link #forwardToChildren}.
     */
    final class FlacDecoder extends FlacFile {

        /** Právě plněný buffer. */
		private Pipeline.Frame currentBlock;

        /** Pozice zápisu v {@link #currentBlock}. */
		private int fillOffset;

        /**
         * Dekóduje další frame; pokud už žádný není, požádá o zastavení.
         */
		void decodeNext() {
            if (currentBlock == null) {
				currentBlock = obtainBuffer();
				fillOffset = 0;
            }
            // At end of file, samples in a partly filled block are not forwarded.
            if (!readNextFrame()) {
                requestStop();
            }
        }

        /**
         * Kopíruje vzorky do aktuálního bufferu; plný buffer předá dál a vezme nový.
         *
         * @param frameIndex index frame.
         * @param data  dekódované vzorky.
         */
        @Override
		public void onFlacDataRead(long frameIndex, short[] data) {
			final int samplesCount = data.length;
			final int decodeBufferSize = Pipeline.Frame.getBufferSize();
            int remaining = samplesCount;
            boolean transferred = false;

            while (remaining > 0) {
				// For example, with a 4096-sample buffer, fillOffset 4000 and a 1152-sample frame:
				// 96 samples finish this block and 1056 start the next.
				int toCopy = Math.min(remaining, decodeBufferSize - fillOffset);
				System.arraycopy(data, samplesCount - remaining, currentBlock.samples, fillOffset, toCopy);
                remaining -= toCopy;
				fillOffset += toCopy;

				if (fillOffset == decodeBufferSize) {
					forwardToChildren(currentBlock);
					currentBlock = obtainBuffer();
					fillOffset = 0;
                    transferred = true;
                }
            }

            // pokud se žádný buffer nepředal dál, rovnou dekóduje další frame
			if (!transferred) {
                if (!readNextFrame()) {
                    requestStop();
                }
            }
        }
    }
}
