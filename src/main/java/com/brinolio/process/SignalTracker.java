package com.brinolio.process;

import app.cadence.PeakDetector;
import app.cadence.PeakRise;
import app.cadence.RmsAverager;
import app.stats.IntWindow;
import com.brinolio.views.ScrollingPaperView;
import trace.TraceLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

/**
 * Watches the sample stream for bursts of signal energy. Squared samples are accumulated
 * over a 40-sample and a 400-sample window. An event starts when the 400-sample energy rises
 * to the larger of four times the median 40-sample energy and a fifth of the largest recent
 * 400-sample value, and ends when it falls below that limit again.
 *
 * <p>At the end of an event, {@link PeakDetector#findPeaks} locates the peaks of both peak
 * lists and the results are forwarded to every {@link TrackerListener#onPeakRange}.
 *
 * <p>A {@link BufferSink} can be supplied to receive a snapshot of 1000 samples around each
 * detected event.
 */
public final class SignalTracker extends QueuedProcess {

    /** Receiver for detected peak-range events. */
    public interface TrackerListener {
        /** Called once when the tracker is created, with its start offset. */
        void onPeakStart(int sampleIndex);

        /**
         * Called after an event when a peak group was found in at least one of the two peak lists.
         * Each triple holds the detected index, -1, and a second index or -1; all three are -1
         * where that list was empty.
         */
        void onPeakRange(int mainA, int spareA, int shadowA, int mainB, int spareB, int shadowB);

        /** Called when processing finishes. */
        void onFlush();
    }

    /** Receives the latest {@link WaveBuffer} snapshot for display. */
    public interface BufferSink {
        void accept(ScrollingPaperView.DataSource source);
    }

    /**
     * Plain list of TrackerListener. After construction every loop over it holds its lock, so
     * removeListener on another thread cannot change it mid-loop.
     */
    private final ArrayList listeners = new ArrayList();
    /**
     * 0 while idle. 1 while an event is open, from its start until the long-window energy drops
     * below the limit.
     */
    private int trackState     = 0;
    /**
     * Sample index where the open event starts. It is handed to findPeaks when the event ends.
     */
    private int trackedPeakIndex = -1;
    private int sampleIndex;
    private int lastPeakTime;

    /** Sample index of the first sample of the current frame. */
    private int bufferStart;
    /** Set to {@code bufferStart} before each new frame is processed. */
    private int lastWritePos;

    private final int[] peakIndexes;
    private final int[] peakValues;
    private final ArrayList shortPeaks;
    private final ArrayList longPeaks;
    private final int[] trackInfo;
    private final int[] leftSegment;
    private final int[] rightSegment;

    /** Scales the minimum event spacing and the gap between peaks of one group. */
    private final float sampleRate;

    /** Minimum gap between successive event positions to avoid double-triggering. */
    private final float minInterval;

    /** Last known good event position — used to enforce {@code minInterval}. */
    private float lastEventPosition;

    private final PeakDetector peakFinder;
    private final RmsAverager shortHistogram;
    private final RmsAverager longHistogram;

    private final IntWindow longEnergyHistory;
    private final IntWindow indexHistory;

    private final IntWindow shortEnergyHistory;

    /**
     * Sorted copy of the 51 short-window values. Index 25 holds the median used for the limit.
     */
    private final int[] sortedValues;

    private final BufferSink sink;
    private final WaveBuffer snapshot;

    private int upperMargin;
    private int lowerMargin;
    private short[] history;

    // -------------------------------------------------------------------------

    public SignalTracker(float sampleRate, TrackerListener[] listenerArray, BufferSink sink) {
        peakIndexes   = new int[2];
        peakValues    = new int[2];
        shortPeaks    = new ArrayList();
        longPeaks     = new ArrayList();
        trackInfo     = new int[2];
        leftSegment   = new int[3];
        rightSegment  = new int[3];

        this.sampleRate    = sampleRate;
        // Example: a sampleRate of 8000 gives at least 400 samples between event starts.
        minInterval        = sampleRate / 20.0f;
        lastEventPosition  = minInterval;

        // Listeners are called in array order.
        listeners.addAll(java.util.Arrays.asList(listenerArray));

        peakFinder     = new PeakDetector(sampleRate);
        shortHistogram = new RmsAverager(40);
        longHistogram  = new RmsAverager(400);

        longEnergyHistory = new IntWindow(50);

        indexHistory = new IntWindow(50);
        shortEnergyHistory = new IntWindow(51);

        sortedValues = new int[51];

        // This runs before sink, snapshot and history are assigned, so getSnapshot() still returns
        // null inside onPeakStart.
        for (int i = 0; i < listeners.size(); i += 1) {
            ((TrackerListener) listeners.get(i)).onPeakStart(getStartOffset());
        }

        this.sink     = sink;
        snapshot      = sink == null ? null : new WaveBuffer();
        // Sized to one frame, which is what processBuffer copies in each time.
        history       = new short[com.brinolio.process.Pipeline.Frame.getBufferSize()];
    }

    // -------------------------------------------------------------------------

    private void publishSnapshot() {
        BufferSink target = sink;
        if (target != null) {
            target.accept(snapshot);
        } else {
            TraceLog.logSamples(snapshot);
        }
    }

    // -------------------------------------------------------------------------

    private boolean findPeakGroup(int peakIndex, int threshold, ArrayList peaks, int[] result) {
        int count = peaks.size();
        int fallbackIndex = -1;

        // An empty list yields -1 in all three slots and false, matching the listener contract.
        if (count <= 0) {
            result[2] = -1;
            result[1] = -1;
            result[0] = -1;
            return false;
        }

        float minGap = sampleRate / 1000.0f;
        ArrayList group = new ArrayList();
        int groupStart = -1;
        PeakRise prev = null;
        int maxInterval = 0;
        int maxPeakVal = 0;
        int maxHeight = 0;
        int bestStart = 0;
        int k = 0;

        while (k < count) {
            PeakRise event = (PeakRise) peaks.get(k);
            int height = event.height;
            boolean end = false;

            // remember where the highest rise starts
            if (maxHeight < height) {
                bestStart = event.startIndex;
                maxHeight = height;
            }
            maxPeakVal = Math.max(maxPeakVal, event.peak);

            int peak = event.peak;
            if (maxInterval < peak) {
                maxInterval = peak;
            }

            if (groupStart != -1) {
                if (event.height < 0) {
                    int amp = maxPeakVal / 8;
                    if (Math.abs(((PeakRise) peaks.get(groupStart)).baseline - event.peak) >= amp) {
                        end = false;
                    } else {
                        end = true;
                    }
                } else if (prev == null) {
                    end = false;
                } else if ((float) (event.startIndex - prev.endIndex) > minGap) {
                    end = true;
                }
            } else if (event.height > 0) {
                groupStart = k;
            }

            if (end) {
                maxPeakVal = 0;
                groupStart = -1;
            }
            k += 1;
            prev = event;
        }

        // Example: peakIndex 1200 with the highest rise starting at 1150 gives [1200, -1, 1150]. A
        // start of 0 or 1200 gives -1 in the third slot.
        fallbackIndex = bestStart <= 0 || bestStart == peakIndex ? -1 : bestStart;

        result[0] = peakIndex;
        result[1] = -1;
        result[2] = fallbackIndex;
        return true;
    }

    // -------------------------------------------------------------------------

    @Override
    protected void onFinish() {
        synchronized (listeners) {
            for (int i = 0; i < listeners.size(); i += 1) {
                ((TrackerListener) listeners.get(i)).onFlush();
            }
        }
    }

    // -------------------------------------------------------------------------

    @Override
    protected void processBuffer(Pipeline.Frame frame) {
        short[] data = frame.samples;
        int end = data.length;
        // Keeps the previous frame's start, so a peak inside the previous frame can still produce
        // a snapshot.
        lastWritePos = bufferStart;

        // From here on, bufferStart is the stream index of data[0].
        bufferStart = sampleIndex;

        int i = 0;
        while (i < end) {
            short sample = frame.samples[i];
            // Square of a 16-bit sample plus one is at most 32768² + 1 = 1073741825, which fits in
            // an int. The +1 keeps every energy at least 1.
            int energy = sample * sample + 1;

            peakFinder.addSample(sampleIndex, sample);

            int sr0 = shortHistogram.accumulate(sampleIndex, energy);
            // Only positive results are recorded.
            if (sr0 > 0) {
                shortEnergyHistory.add(sr0);
            }

            int sr1 = longHistogram.accumulate(sampleIndex, energy);
            if (sr1 > 0) {
                longEnergyHistory.add(sr1);
                indexHistory.add(sampleIndex);

                // Detection waits for more than half a sampleRate of samples. With 8000 it begins
                // at sample 4001.
                if (sampleIndex > sampleRate / 2.0f) {
                    shortEnergyHistory.copyTo(sortedValues);
                    Arrays.sort(sortedValues);

                    int mid = 0;
                    mid = sortedValues[sortedValues.length / 2];

                    // Example: a median short energy of 100 and a largest recent long value of
                    // 3000 give max(400, 600) = 600.
                    int limit = Math.max(mid * 4, longEnergyHistory.getMax() / 5);

                    if (trackState == 0) {
                        // An event starts only when the long energy reaches the limit and more
                        // than minInterval samples have passed since lastEventPosition.
                        if (sr1 >= limit && (float) sampleIndex - lastEventPosition > minInterval) {
                            int bestRunIdx = -1;
                            // Walks back from the second-newest long value to the first one below
                            // twice the median, and that value's sample index becomes the event
                            // start. If none of the 50 is that quiet, no event opens and the check
                            // repeats on the next long value.
                            for (int j = 1;
                                 j < longEnergyHistory.getSize() && bestRunIdx == -1;
                                 j += 1) {
                                if (longEnergyHistory.getFromNewest(j) < mid * 2) {
                                    bestRunIdx = indexHistory.getFromNewest(j);
                                }
                            }
                            if (bestRunIdx != -1) {
                                trackedPeakIndex = bestRunIdx;
                                trackState = 1;
                            }
                        }
                    } else if (trackState == 1 && sr1 < limit) {
                        trackState = 0;

                        // findPeaks fills these. Resetting first means anything it leaves
                        // untouched reads 0 or -1 instead of the previous event's values.
                        peakIndexes[0] = 0;
                        peakIndexes[1] = 0;

                        peakValues[0] = -1;
                        peakValues[1] = -1;

                        shortPeaks.clear();
                        longPeaks.clear();

                        trackInfo[0] = -1;
                        trackInfo[1] = -1;

                        peakFinder.findPeaks(
                                trackedPeakIndex,
                                sampleIndex,
                                peakIndexes,
                                peakValues,
                                shortPeaks,
                                longPeaks,
                                trackInfo,
                                lowerMargin,
                                upperMargin);

                        // Both lists are evaluated before anyone is notified. Either one finding
                        // peaks triggers the callbacks.
                        boolean hasLeft = findPeakGroup(peakIndexes[0], limit, shortPeaks, leftSegment);
                        boolean hasRight = findPeakGroup(peakIndexes[1], limit, longPeaks, rightSegment);

                        if (hasLeft || hasRight) {
                            // The next start's spacing is measured from the left peak index, or
                            // from the right one when only the right list had peaks.
                            lastEventPosition = hasLeft ? leftSegment[0] : rightSegment[0];

                            synchronized (listeners) {
                                for (int j = 0; j < listeners.size(); j += 1) {
                                    ((TrackerListener) listeners.get(j))
                                            .onPeakRange(
                                                    leftSegment[0],
                                                    leftSegment[1],
                                                    leftSegment[2],
                                                    rightSegment[0],
                                                    rightSegment[1],
                                                    rightSegment[2]);
                                }

                                // A snapshot is taken only when the left list produced a peak.
                                if (sink != null && hasLeft) {
                                    int peak = peakIndexes[0];
                                    Objects.requireNonNull(snapshot);
                                    // Peaks before the previous frame's start produce no snapshot.
                                    if (peak >= lastWritePos) {
                                        int copyLen = 0;
                                        if (peak < bufferStart) {
                                            // Example: bufferStart 8192 and peak 8000 give copyLen
                                            // 192 from the previous frame's tail in history. The
                                            // remaining 808 come from the current frame, starting
                                            // at its first sample.
                                            copyLen = Math.min(1000, bufferStart - peak);

                                            System.arraycopy(
                                                    history,
                                                    history.length - copyLen,
                                                    snapshot.samples,
                                                    0,
                                                    copyLen);
                                        }
                                        if (copyLen < 1000) {
                                            // For a peak in the current frame, copyLen is 0 and
                                            // pos is the peak's offset into the frame.
                                            int pos = Math.max(0, peak - bufferStart);
                                            int remaining = 1000 - copyLen;
                                            // Capped by what is left of the frame, so fewer than
                                            // 1000 samples may be written.
                                            int srcCopy = Math.min(end - pos, remaining);
                                            System.arraycopy(
                                                    data, pos, snapshot.samples, copyLen, srcCopy);
                                            // The tail left over from the previous event is cleared.
                                            Arrays.fill(snapshot.samples, copyLen + srcCopy, 1000, (short) 0);
                                        }
                                        publishSnapshot();
                                    }
                                }

                                // lastPeakTime moves only when more than sampleRate samples have
                                // passed since it last moved.
                                if (sampleIndex - lastPeakTime > sampleRate) {
                                    lastPeakTime = sampleIndex;
                                }
                            }
                        }
                    }
                }
            }
            i += 1;
            sampleIndex += 1;
        }

        // Kept for a snapshot of a peak that lies in this frame but is found in the next one.
        System.arraycopy(data, 0, history, 0, end);
        // Children receive the frame only after all its samples have been processed here.
        forwardToChildren(frame);
    }

    // -------------------------------------------------------------------------

    public WaveBuffer getSnapshot() {
        return snapshot;
    }

    public int getStartOffset() {
        return 0;
    }

    public void onTick(long position) {
        // No per-tick work — detection is driven by sample frames.
    }

    public void addListener(TrackerListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(TrackerListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public void setBounds(int low, int high) {
        // Widens the bounds by a tenth each way using integer division. Low 200 and high 1000 give
        // 180 and 1100.
        upperMargin = high + high / 10;
        lowerMargin = low - low / 10;
    }

    // =========================================================================

    /**
     * Snapshot of 1000 samples whose time axis is the sample position (0 … 999),
     * implementing {@link ScrollingPaperView.DataSource} for display.
     */
    public static final class WaveBuffer implements ScrollingPaperView.DataSource {
        private final int capacity = 1000;

        final int[] indexes = new int[1000];
        final short[] samples = new short[1000];

        public WaveBuffer() {
            for (int i = 0; i < 1000; i += 1) {
                // Time equals position, so getTime(i) returns i and getMaxTime() returns 999.
                indexes[i] = i;
            }
        }

        @Override
        public boolean hasAxisLine() {
            return false;
        }

        @Override
        public boolean hasCenterMarker() {
            return false;
        }

        @Override
        public boolean hasGrid() {
            return false;
        }

        @Override
        public boolean hasTitle() {
            return false;
        }

        @Override
        public boolean isMirrored() {
            return false;
        }

        @Override
        public boolean isPeakData() {
            return false;
        }

        @Override
        public boolean isReversed() {
            return false;
        }

        @Override
        public boolean isStepped() {
            return true;
        }

        @Override
        public boolean isTimeBased() {
            return true;
        }

        /**
         * For timestamps 0 to 999 the result equals the timestamp, e.g. 250 gives 250.
         */
        @Override
        public int findIndex(long timestamp) {
            // timestamps are identical to indexes in this buffer
            return Math.abs(Arrays.binarySearch(indexes, (int) timestamp));
        }

        @Override
        public int indexAt(long timestamp) {
            int pos = findIndex(timestamp);
            return pos < 0 ? -1 - pos : pos;
        }

        @Override
        public long getMaxTime() {
            return indexes[999];
        }

        @Override
        public long getMinTime() {
            return indexes[0];
        }

        @Override
        public long getTime(int position) {
            return indexes[position];
        }

        @Override
        public float getValue(int position) {
            return samples[position];
        }

        @Override
        public int size() {
            return 1000;
        }

        @Override
        public String getTitle() {
            return null;
        }

    }
}
