/*
 * Finds local maxima in an incoming sample stream and later scans them for two kinds of track
 * start and for large rises and drops between neighbouring maxima. addSample keeps a three-value
 * history and pushes each maximum into windows of positions, values and slopes, and into two
 * MedianFilter estimators whose callbacks write the leftRise, rightRise, leftFall and rightFall
 * fields. findPeaks copies the windows into plain arrays, uses twice leftRise as its threshold and
 * rightFall as its slope limit, and writes its results into arrays and lists that the caller
 * supplies. Until the callbacks set them, these fields are zero.
 */
package app.cadence;

import app.stats.IntWindow;
import app.stats.ShortWindow;

import java.util.ArrayList;
import java.util.Arrays;

public final class PeakDetector {
    protected int leftFall;
    private final MedianFilter leftEstimator;
    private short lastValue;
    private int lastIndex;
    protected int leftRise;
    private final int capacity = 1000;
    private final short[] sampleValues = new short[this.capacity];
    private final int[] sampleIndices = new int[this.capacity];
    private final IntWindow sumTracker = new IntWindow(this.capacity);
    private final ShortWindow countTracker = new ShortWindow(this.capacity);
    private final IntWindow spanTracker = new IntWindow(this.capacity - 1);
    private final int[] peakIndices = new int[3];
    /**
     * Seeded with Short.MAX_VALUE so the first two shifts in addSample cannot report a maximum,
     * since no value is greater than the seed.
     */
    private final short[] peakValues = {Short.MAX_VALUE, Short.MAX_VALUE, Short.MAX_VALUE};
    private final MedianFilter rightEstimator;
    protected int rightFall;
    protected int rightRise;

    /**
     * Maps a sample position to a slot of sampleIndices: the exact slot on a hit, else the
     * insertion point recovered from the negative result, clamped so it is a valid index (a result
     * of -1001 gives 1000, clamped to 999). binarySearch relies on the array being ascending.
     */
    private int indexOfSample(int sample) {
        int bs = Arrays.binarySearch(this.sampleIndices, sample);
        if (bs < 0) {
            bs = (-bs) - 1;
        }
        return Math.min(bs, this.sampleIndices.length - 1);
    }

    public PeakDetector(float sampleRate) {
        this.leftEstimator = new MedianFilter(sampleRate, new MedianFilter.Callback() {
            @Override
            public void onWindowFull(int csum, int csq1) {
                // The left estimator is fed peak heights, and the leftRise it supplies is doubled
                // by findPeaks into its threshold.
                PeakDetector.this.leftRise = csum;
                PeakDetector.this.rightRise = csq1;
            }

            @Override
            public void onBlock(int avg, int sdSum, int sdSumSq) {
            }
        });
        this.rightEstimator = new MedianFilter(sampleRate, new MedianFilter.Callback() {
            @Override
            public void onWindowFull(int csum, int csq1) {
            }

            @Override
            public void onBlock(int avg, int sdSum, int sdSumSq) {
                // The right estimator is fed slope magnitudes, and the rightFall it supplies is
                // divided by 10 in findPeaks as the minimum starting slope.
                PeakDetector.this.leftFall = avg;
                PeakDetector.this.rightFall = sdSum;
            }
        });
    }

    public boolean addSample(int sampleIndex, short value) {
        boolean z = false;
        short lastPeak = this.peakValues[2];
        // A sample equal to the newest one is ignored, so a flat run shifts the history once and
        // keeps the position of its first sample.
        if (value != lastPeak) {
            this.peakIndices[0] = this.peakIndices[1];
            int lastPeakIndex = this.peakIndices[2];
            this.peakIndices[1] = lastPeakIndex;
            this.peakIndices[2] = sampleIndex;
            this.peakValues[0] = this.peakValues[1];
            this.peakValues[1] = lastPeak;
            this.peakValues[2] = value;
            // The middle value counts as a maximum only when it is strictly above both neighbours;
            // e.g. 300, 700, 500 records 700 at the middle position.
            if (this.peakValues[0] < lastPeak && lastPeak > this.peakValues[2]) {
                this.leftEstimator.add(lastPeak);
                this.sumTracker.add(lastPeakIndex);
                this.countTracker.add(lastPeak);
                // Size is checked after the add, so a slope is computed only from the second
                // maximum on, against the previous one in lastValue and lastIndex; e.g. 400 at 10
                // then 700 at 20 gives round(300 / 10) = 30.
                if (this.sumTracker.getSize() > 1) {
                    int intervalSpd = Math.round((lastPeak - this.lastValue) / (float) (lastPeakIndex - this.lastIndex));
                    // The estimator gets the magnitude capped at Short.MAX_VALUE so it fits a
                    // short; spanTracker keeps the signed slope.
                    this.rightEstimator.add((short) Math.min(Short.MAX_VALUE, Math.abs(intervalSpd)));
                    this.spanTracker.add(intervalSpd);
                }
                this.lastValue = lastPeak;
                this.lastIndex = lastPeakIndex;
                z = true;
            }
        }
        return z;
    }

    /**
     * Scans peaks from fromIndex up to toIndex. Outputs: trackStarts[0] and [1] hold the accepted
     * starts of the two tracks, highestPeak[0] the index of the highest peak, and valleys the
     * lowest valley of each track (-1 if none).
     */
    public void findPeaks(int fromIndex, int toIndex, int[] trackStarts, int[] highestPeak, ArrayList rises, ArrayList falls, int[] valleys, int minPeakSpacing, int maxPeakSpacing) {
        this.sumTracker.copyTo(this.sampleIndices);
        this.countTracker.copyTo(this.sampleValues);
        int i = indexOfSample(fromIndex);
        int end = indexOfSample(toIndex);
        int threshold = this.leftRise * 2;
        int fallBase = i;
        int riseValley = Integer.MAX_VALUE;
        int fallValley = Integer.MAX_VALUE;
        short maxValue = 0;
        int riseValleyIndex = -1;
        int fallValleyIndex = -1;
        int riseUpStart = -1;
        int riseDownStart = -1;
        int riseStart = -1;
        int riseMax = 0;
        int fallStart = -1;
        short riseUpLow = 0;
        short risePrevious = 0;
        short riseDownHigh = 0;
        int fallUpStart = -1;
        int fallMax = 0;
        short fallUpLow = 0;
        int fallDownStart = -1;
        short fallPrevious = 0;
        short fallDownHigh = 0;
        // riseBase and fallBase are the slots where each track's current run above the threshold
        // may start; both begin at the first scanned slot.
        int riseBase = fallBase;
        while (i < end) {
            short sample = this.sampleValues[i];
            // highestPeak[0] is written only when some peak exceeds zero, and trackStarts only
            // when a start is accepted; otherwise they keep the caller's values.
            if (sample > maxValue) {
                highestPeak[0] = this.sampleIndices[i];
                maxValue = sample;
            }
            // first track: a start is accepted once the signal stays above the threshold long enough
            if (riseStart == -1) {
                // riseBase follows the last slot at or below the threshold. E.g. with threshold
                // 200, a base at position 100 and peaks above 200 at 105, 112 and 118, the start
                // is accepted at 118, because 118 - 100 = 18 > 15, and trackStarts[0] becomes 100.
                if (sample > threshold) {
                    int baseSample = this.sampleIndices[riseBase];
                    int currentSample = this.sampleIndices[i];
                    riseMax = Math.max(riseMax, sample);
                    if (currentSample - baseSample > 15) {
                        trackStarts[0] = baseSample;
                        rises.add(new PeakRise(baseSample, currentSample, this.sampleValues[riseBase], riseMax, true));
                        riseStart = baseSample;
                    }
                } else {
                    riseBase = i;
                    riseMax = 0;
                }
            } else {
                // Measured from the open upward run's first slot when there is one, else from the
                // previous slot; only peaks whose span from the start lies between minPeakSpacing
                // and maxPeakSpacing are examined.
                int timeSpan = this.sampleIndices[riseUpStart == -1 ? i - 1 : riseUpStart] - riseStart;
                if (timeSpan >= minPeakSpacing && timeSpan <= maxPeakSpacing) {
                    if (i > 1) {
                        short beforePrevious = this.sampleValues[i - 2];
                        short previous = this.sampleValues[i - 1];
                        // The previous peak is a valley when it is lower than both neighbours, and
                        // only the lowest valley is kept; i > 1 keeps i - 2 in range.
                        if (beforePrevious > previous && previous < sample && riseValley > previous) {
                            riseValleyIndex = this.sampleIndices[i - 1];
                            riseValley = previous;
                        }
                    }
                    if (riseUpStart == -1) {
                        riseUpStart = i - 1;
                        riseUpLow = risePrevious;
                    }
                    // A drop ends the upward run. The run is recorded only if it climbed more than
                    // the threshold, and it is flagged shallow when it started below the
                    // threshold.
                    if (sample < risePrevious) {
                        if (risePrevious - riseUpLow > threshold) {
                            rises.add(new PeakRise(this.sampleIndices[riseUpStart], this.sampleIndices[i - 1], riseUpLow, risePrevious, riseUpLow < threshold));
                        }
                        riseUpStart = -1;
                    }
                    if (riseDownStart == -1) {
                        riseDownStart = i - 1;
                        riseDownHigh = risePrevious;
                    }
                    // A climb ends the downward run, which is recorded with the high as baseline
                    // and the low as peak, so its height is negative; e.g. 600 down to 300 gives
                    // -300.
                    if (sample > risePrevious) {
                        if (risePrevious - riseDownHigh < -threshold) {
                            rises.add(new PeakRise(this.sampleIndices[riseDownStart], this.sampleIndices[i - 1], riseDownHigh, risePrevious, risePrevious < threshold));
                        }
                        riseDownStart = -1;
                    }
                }
            }
            // second track: a start is accepted when the slope to the next sample is steep enough
            if (fallStart == -1) {
                // The start is provisional and is kept only if the integer slope to the next peak
                // beats rightFall / 10. E.g. 500 at 40 and 800 at 50 give 300 / 10 = 30, against
                // 250 / 10 = 25. Otherwise the base moves to this slot and the search goes on.
                if (sample > threshold) {
                    fallStart = this.sampleIndices[fallBase];
                    int currentSample = this.sampleIndices[i];
                    fallMax = Math.max(fallMax, sample);
                    int next = i + 1;
                    int step = this.sampleValues[next] - sample;
                    if (step / (this.sampleIndices[next] - this.sampleIndices[i]) > this.rightFall / 10) {
                        trackStarts[1] = fallStart;
                        falls.add(new PeakRise(fallStart, currentSample, this.sampleValues[fallBase], fallMax, true));
                    } else {
                        fallBase = i;
                        fallStart = -1;
                        fallMax = 0;
                    }
                } else {
                    fallBase = i;
                    fallMax = 0;
                }
            } else {
                int fallTimeSpan = this.sampleIndices[fallUpStart == -1 ? i - 1 : fallUpStart] - fallStart;
                if (fallTimeSpan >= minPeakSpacing && fallTimeSpan <= maxPeakSpacing) {
                    if (i > 1) {
                        short beforePrevious = this.sampleValues[i - 2];
                        short previous = this.sampleValues[i - 1];
                        if (beforePrevious > previous && previous < this.sampleValues[i] && fallValley > previous) {
                            fallValleyIndex = this.sampleIndices[i - 1];
                            fallValley = previous;
                        }
                    }
                    if (fallUpStart == -1) {
                        fallUpStart = i - 1;
                        fallUpLow = fallPrevious;
                    }
                    if (sample < fallPrevious) {
                        if (fallPrevious - fallUpLow > threshold) {
                            falls.add(new PeakRise(this.sampleIndices[fallUpStart], this.sampleIndices[i - 1], fallUpLow, fallPrevious, fallUpLow < threshold));
                        }
                        fallUpStart = -1;
                    }
                    if (fallDownStart == -1) {
                        fallDownStart = i - 1;
                        fallDownHigh = fallPrevious;
                    }
                    if (sample > fallPrevious) {
                        if (fallPrevious - fallDownHigh < -threshold) {
                            falls.add(new PeakRise(this.sampleIndices[fallDownStart], this.sampleIndices[i - 1], fallDownHigh, fallPrevious, fallPrevious < threshold));
                        }
                        fallDownStart = -1;
                    }
                }
            }
            i++;
            // Both tracks take the current sample as their previous value for the next slot.
            fallPrevious = sample;
            risePrevious = fallPrevious;
        }
        valleys[0] = riseValleyIndex;
        valleys[1] = fallValleyIndex;
        // Entries that end before the accepted start are removed from the front; the lists are
        // otherwise only appended to, never cleared here.
        while (!rises.isEmpty() && ((PeakRise) rises.get(0)).endIndex < riseStart) {
            rises.remove(0);
        }
        while (!falls.isEmpty() && ((PeakRise) falls.get(0)).endIndex < fallStart) {
            falls.remove(0);
        }
    }
}
