/*
 * Reduces a stream of short samples to block statistics. Samples fill a block of sampleRate/10
 * values. On the add after the block fills, the block's median goes into mediansA and its largest
 * value into mediansB, and onBlock reports the median of the recent medians, the largest recent
 * block maximum and the block median itself. Separately, a counter over sampleRate/100 samples
 * keeps a running maximum and passes it to onWindowFull together with the latest block median.
 */
package app.cadence;

import app.stats.ShortWindow;

import java.util.Arrays;

public final class MedianFilter {
    public interface Callback {
        void onBlock(int medianA, int medianB, int medianBlockA);
        void onWindowFull(int medianBlockA, int maxBlockB);
    }

    private final Callback listener;
    private int fillIndex = 0;
    private short[] samples;
    private short[] shortSamples;
    private short[] scratch;

    private ShortWindow mediansA;
    private ShortWindow mediansB;
    private int lastMedian;
    private int blockCount = 0;
    private int runningMax;
    private int blockMax;
    private int blockMedian;

    public MedianFilter(float sampleRate, Callback listener) {
        // At 44100 Hz a block holds 4410 samples and the short window holds 441.
        samples = new short[Math.round(sampleRate / 10.0f)];
        shortSamples = new short[Math.round(sampleRate / 100.0f)];
        scratch = new short[10];
        mediansA = new ShortWindow(10);
        mediansB = new ShortWindow(10);

        this.listener = listener;
    }

    private short maxOf(short[] data, int len) {
        Arrays.sort(data, 0, len);
        // len must be at least 1, and the slice is sorted in place.
        return data[len - 1];
    }

    /**
     * Sorts in place. An even len averages the two middle values, an odd len takes the middle one.
     * The sum is computed as an int, so it cannot overflow a short.
     */
    private short medianOf(short[] data, int len) {
        Arrays.sort(data, 0, len);
        int mid = len / 2;
        return (short) ((data[(len - 1) / 2] + data[mid]) / 2);
    }

    public void add(short v) {
        // A full block is only processed on the next add, so onBlock fires one sample after the
        // block is complete.
        if (fillIndex >= samples.length) {
            blockMedian = medianOf(samples, samples.length);
            mediansA.add((short) blockMedian);
            mediansA.copyTo(scratch);
            lastMedian = medianOf(scratch, mediansA.getSize());
            // medianOf has just sorted samples in place, so the last element is the block's
            // largest value, not the last sample added.
            mediansB.add(samples[samples.length - 1]);
            mediansB.copyTo(scratch);
            blockMax = maxOf(scratch, mediansB.getSize());
            if (listener != null) {
                listener.onBlock(lastMedian, (short) blockMax, blockMedian);
            }
            fillIndex = 0;
        }
        samples[fillIndex] = v;
        fillIndex++;
        if (blockCount < shortSamples.length) {
            runningMax = Math.max(v, runningMax);
            blockCount++;
        } else {
            // After len samples have been counted, the next call reports and restarts instead of
            // counting. A report therefore comes every len+1 calls, and runningMax then starts
            // again from 0.
            blockCount = 0;
            if (listener != null){
                listener.onWindowFull(blockMedian, runningMax);
            }
            runningMax = 0;
        }
    }
}
