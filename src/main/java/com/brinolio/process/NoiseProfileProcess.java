package com.brinolio.process;

import fft.SpectralFilter;
import app.stats.IntWindow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

/**
 * Proces, který z úvodních dat sestaví profil šumu a ten pak odečítá od spektra.
 *
 * <p>Data se zpracovávají po oknech {@value #WINDOW_SIZE} vzorků:
 * <ol>
 *   <li><b>Sběr</b>: drží 10 oken s nejnižší nenulovou energií, dokud jich nepřijme 100
 *       nebo neprojde počet oken odpovídající vzorkovací frekvenci.</li>
 *   <li><b>Profil</b>: ze spekter těchto oken spočte profil šumu.</li>
 *   <li><b>Filtrace</b>: od dalších spekter profil odečítá.</li>
 * </ol>
 */
public final class NoiseProfileProcess extends QueuedProcess {

    public NoiseProfileProcess(float sampleRate) {
		// Collection ends after sampleRate / 64 windows; at 44100 Hz that is 689 windows, about
		// one second.
		this.noiseTracker = new NoiseTracker(Math.round(sampleRate));
		this.windowFilter = new SpectralFilter(WINDOW_SIZE, sampleRate);
        this.workBuffer = new short[WINDOW_SIZE];
        this.outputBuffer = new short[WINDOW_SIZE];
        this.fftBank = new IntWindow(Math.round(sampleRate / 2 / WINDOW_SIZE));
		this.bins = new int[Math.round(sampleRate / 2 / WINDOW_SIZE)];
	}

	@Override
	protected void processBuffer(Pipeline.Frame buffer) {
		final short[] samples = buffer.samples;
		final int bufferLength = samples.length;
		// Samples past the last whole window are forwarded unfiltered. For example, a 1000-sample
		// buffer filters 960 and leaves the last 40 unchanged.
		final int numFrames = bufferLength / WINDOW_SIZE;
        for (int frame = 0; frame < numFrames; frame++) {
            final int offset = frame * WINDOW_SIZE;

            // FFT input
			System.arraycopy(samples, offset, workBuffer, 0, WINDOW_SIZE);
			windowFilter.analyze(workBuffer);

			// The window in which collection ends is still not filtered; subtraction starts with
			// the next window.
			if (noiseTracker.isDone()) {
				// profil je hotový — odečíst šum
				noiseTracker.subtractNoise();
			} else {
				// sběr oken pro profil šumu
				noiseTracker.addFrame();
			}
			windowFilter.synthesize(outputBuffer);
			System.arraycopy(outputBuffer, 0, samples, offset, WINDOW_SIZE);
		}

        forwardToChildren(buffer);
    }

    // ── Listener ──

    /**
     * Callback průběhu sestavování profilu šumu.
     */
    public interface ProgressListener {
        /**
         * Voláno při přijetí dalšího okna do profilu.
         *
         * @param current počet přijatých oken.
         * @param total    vždy 100.
         */
        void onProgress(int current, int total);

        /** Voláno po spočtení profilu šumu. */
		void onDone();
    }

    /**
     * Nastaví listener průběhu.
     */
	public void setProgressListener(ProgressListener listener) {
		// Set before collection ends, or onDone is not heard.
		this.progressListener = listener;
		Objects.requireNonNull(noiseTracker);
    }

    // ── NoiseTracker ──

    /**
     * Sbírá okna s nejnižší energií, počítá z nich profil šumu a odečítá ho od spektra.
     */
    private final class NoiseTracker {
		/** Počet oken, po kterém sběr skončí (vzorkovací frekvence / WINDOW_SIZE). */
		private final int framesNeeded;
		/** Počet přijatých oken, po kterém sběr skončí. */
		private final int maxFrames = 100;
		private final int minFrames = 3;
		private float[] noiseFloor;
		/** Kandidátní okna seřazená podle energie. */
		private final ArrayList candidates;
		private int frameCount;
		private int acceptedFrames;
		/** Počet kandidátních oken (10). */
		private final int candidateLimit = 10;

		/** Energie spektra (součet čtverců). */
		private float energyOf(float[] spectrum) {
            float sum = 0;
            for (float v : spectrum) {
                sum += v * v;
            }
            return sum;
        }

        /**
         * Odečte profil šumu od aktuálního spektra; záporné výsledky nastaví na nulu.
         */
		void subtractNoise() {
            // Odečti profil šumu.
			float[] current = windowFilter.getMagnitudes();
			int length = current.length;
            for (int i = 0; i < length; i++) {
                float value = current[i];
				float noise = noiseFloor[i];

                if (value > noise) {
					// Magnitudes never go negative: bins at or below the noise floor become 0.
					windowFilter.setMagnitude(i, value - noise);
                } else {
					windowFilter.setMagnitude(i, 0);
				}
			}
        }

        /**
         * @return {@code true} pokud bylo přijato dost oken nebo jich prošlo framesNeeded.
         */
		boolean isDone() {
			// Either limit ends collection. acceptedFrames counts replacements of the worst
			// candidate, not distinct kept windows.
			return acceptedFrames >= maxFrames || frameCount >= framesNeeded;
		}

		/**
         * Započte aktuální okno.
         *
         * <p>Pokud má okno nenulovou energii nižší než nejhorší kandidát, nahradí ho.
         * Po skončení sběru spočte profil šumu z kandidátních oken.
         */
        void addFrame() {
            ++frameCount;
			float[] current = windowFilter.getMagnitudes();
            int spectrumLength = current.length;

            // init
			if (this.noiseFloor == null) {
				this.noiseFloor = new float[spectrumLength];
            }
            if (candidates.isEmpty()) {
                for (int i = 0; i < candidateLimit; i++) {
					candidates.add(new Candidate(spectrumLength));
                }
            }

            final float energy = energyOf(current);

			// Silent windows (energy 0) are never accepted. Because the list is sorted ascending,
			// index 9 is the highest-energy candidate.
			if (energy > 0 && energy < ((Candidate) candidates.get(candidateLimit - 1)).energy) {
				acceptedFrames++;
                if (progressListener != null) {
					progressListener.onProgress(acceptedFrames, maxFrames);
                }
				final Candidate item = (Candidate) candidates.get(candidateLimit - 1);
                System.arraycopy(current, 0, item.spectrum, 0, spectrumLength);
                item.energy = energy;
				// Re-sorting keeps the highest energy at the last index for the next comparison.
				Collections.sort(candidates);
            }

            // profil šumu ze součtu kandidátních spekter
            if (isDone()) {
                for (int i = 0; i < spectrumLength; i++) {
                    float avg = 0;
					for (int j = 0; j < candidateLimit; j++) {
						avg += ((Candidate) candidates.get(j)).spectrum[i];
                    }
					// Divides the sum of ten spectra by 5, so the floor is twice their mean. Slots
					// never replaced add zeros.
					noiseFloor[i] = avg / (candidateLimit / 2);

                }
				if (progressListener != null) {
					progressListener.onDone();
				}
				// Clearing is safe because addFrame is not called again once isDone is true.
				candidates.clear();
			}
        }

		NoiseTracker(int sampleRate) {
			framesNeeded = sampleRate / WINDOW_SIZE;
			candidates = new ArrayList(candidateLimit);
        }

        /**
         * Kandidátní okno: kopie spektra a jeho energie.
         */
        private final class Candidate implements Comparable {
			final float[] spectrum;
			/**
			 * Starts high so the first non-silent windows displace the empty slots.
			 */
			float energy = Integer.MAX_VALUE;

			Candidate(int size) {
				this.spectrum = new float[size];
            }

			public int compareTo(Object o) {
				return compareEnergy((Candidate) o);
			}

			public int compareEnergy(Candidate o) {
                return Float.compare(this.energy, o.energy);
            }
        }
	}

    /** Listener průběhu sestavování profilu šumu. */
	private ProgressListener progressListener;
	private final IntWindow fftBank;
	private final int[] bins;
	/** Filtr pracující se spektrem okna. */
	private final SpectralFilter windowFilter;
    /** Velikost okna ve vzorcích. */
    private static final int WINDOW_SIZE = 64;

    // ── Working buffers ──

    /** Vstupní okno pro filtr. */
    private short[] workBuffer;

    /** Výstupní okno z filtru. */
    private short[] outputBuffer;

    private NoiseTracker noiseTracker;
}
