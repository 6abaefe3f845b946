/*
 * Serves 16-bit samples and peak envelopes from a list of FLAC files treated as one continuous
 * stream, as the data source of a scrolling waveform view. loadFileSpans maps each file to a
 * global sample range. getSample and getPeaks then call prefetch, which starts at most one
 * ReadFramesTask at a time to decode blocks around the requested position. Decoded chunks arrive
 * through onFlacDataRead into pendingBlocks, then commitPendingBlocks merges them into the sorted
 * blocks list on the background thread and trims the list to the prefetch window. Lookups use
 * cached blocks only and give zeros for anything not yet loaded.
 */
package com.brinolio.flac;

import android.os.AsyncTask;

import com.brinolio.views.ScrollingPaperView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FlacSampleCache extends FlacFile
        implements ScrollingPaperView.PeakDataSource {

    public FlacSampleCache() {
        blocks = new ArrayList<>();
        pendingBlocks = new ArrayList<>();
    }

    /**
     * Runs on the background thread when a read ends; the blocks from that read join the cache,
     * which keeps only the blocks inside the prefetch window, sorted by start so first, last and
     * next follow sample order.
     */
    private void commitPendingBlocks() {
        synchronized (blocks) {
            blocks.addAll(pendingBlocks);
            pendingBlocks.clear();
            Collections.sort(blocks);
            // Example: with a prefetch window of 6 to 14, a block starting at sample 61440 (index
            // 15) is dropped, while one starting at 24576 (index 6) stays.
            blocks.removeIf(block -> block.start / BLOCK_SIZE < prefetchStartBlock
                    || block.start / BLOCK_SIZE > prefetchEndBlock);
        }
    }

    /**
     * Linear scan with inclusive ends; a block starting at 0 with 4096 samples covers sample 4095.
     * Returns null when nothing cached holds the sample.
     */
    private SampleBlock findBlock(long sampleIdx) {
        synchronized (blocks) {
            for (SampleBlock block : blocks) {
                if (block.start <= sampleIdx
                        && block.end >= sampleIdx) {
                    return block;
                }
            }
        }
        return null;
    }

    /**
     * Span ends are exclusive, unlike block ends. Returns null while loadFileSpans rebuilds the
     * spans.
     */
    private FileRange findFileSpan(long sampleIdx) {
        // The field is read once into a local, so loadFileSpans setting it to null midway does not
        // affect this loop. Example: with spans [0,1000) and [1000,3500), sample 1000 finds the
        // second span and 3500 finds none.
        final ArrayList<FileRange> spans = fileSpans;
        if (spans == null) {
            return null;
        }
        for (FileRange fileRange : spans) {
            if (fileRange.startSample <= sampleIdx
                    && fileRange.endSample > sampleIdx) {
                return fileRange;
            }
        }
        return null;
    }

    /**
     * Needs a non-empty list, which prefetch checks first. The index is start / BLOCK_SIZE, so a
     * start of 40960 gives 10.
     */
    private int lastBlockIndex() {
        final SampleBlock last;
        synchronized (blocks) {
            last = blocks.get(blocks.size() - 1);
            return (int) (last.start / BLOCK_SIZE);
        }
    }

    private int firstBlockIndex() {
        synchronized (blocks) {
            final SampleBlock first = blocks.get(0);
            return (int) (first.start / BLOCK_SIZE);
        }
    }

    private SampleBlock nextBlock(SampleBlock currentBlock) {
        SampleBlock nextBlock;
        synchronized (blocks) {
            // indexOf gives -1 for a block that a commit has already trimmed, which makes idx 0
            // and the result null.
            int idx = blocks.indexOf(currentBlock) + 1;
            if (idx > 0 && idx < blocks.size()) {
                nextBlock = blocks.get(idx);
            } else {
                nextBlock = null;
            }
        }
        return nextBlock;
    }

    private void prefetch(long sampleIdx) {
        synchronized (lock) {
            // Requests that arrive while a read runs are dropped, not queued; a later call retries
            // once onReadDone clears readTask.
            if (readTask != null // already scheduled
                    || fileSpans == null || fileSpans.isEmpty()) {
                return;
            }
            long blockInd = sampleIdx / BLOCK_SIZE;
            // A request inside the cache window does nothing; otherwise both windows are recentred
            // on the requested block.
            if (blockInd >= cacheStartBlock
                    && blockInd <= cacheEndBlock) {
                return;
            }
            // Example: with blocksBefore 2 and blocksAfter 4, a request at block 10 gives a cache
            // window of 8 to 12 and a prefetch window of 6 to 14, clamped to 0 and totalBlocks -
            // 1.
            cacheEndBlock = Math.min(totalBlocks - 1, blockInd + blocksBefore);
            cacheStartBlock = Math.max(0, blockInd - blocksBefore);
            prefetchEndBlock = Math.min(totalBlocks - 1, blockInd + blocksAfter);
            prefetchStartBlock = Math.max(0, blockInd - blocksAfter);
            int count;
            long start;
            if (!blocks.isEmpty()) {
                final int firstBlockIndex = firstBlockIndex();
                final int lastBlockIndex = lastBlockIndex();
                // Only one side is read per call. Example: with blocks 8 to 16 cached and a
                // prefetch window of 6 to 14, the read starts at block 6 with (8 - 6) * 4096 =
                // 8192 samples. Any gap on the other side waits for a later call that leaves the
                // cache window.
                if (prefetchStartBlock < firstBlockIndex) {
                    // prefetch the ones before the first
                    start = prefetchStartBlock;
                    count = (int) (firstBlockIndex - start) * BLOCK_SIZE;
                } else if (prefetchEndBlock > lastBlockIndex) {
                    // prefetch the ones after the last
                    start = lastBlockIndex + 1;
                    count = (int) (prefetchEndBlock - lastBlockIndex) * BLOCK_SIZE;
                } else {
                    // The cached blocks already cover the window, and a count of -1 skips starting
                    // a task.
                    start = -1;
                    count = -1;
                }
            } else {
                // nothing cached yet, read the whole prefetch range
                start = prefetchStartBlock;
                // Example: a window of 6 to 14 is 9 blocks, so 36864 samples are read starting at
                // sample 24576.
                count = (int) (BLOCK_SIZE *
                        (prefetchEndBlock - start + 1));
            }
            if (count > 0) {
                ReadFramesTask readFramesTask =
                        new ReadFramesTask(
                                start * BLOCK_SIZE,
                                count);
                // Assigned before execute while lock is still held, so no second task can start in
                // between.
                readTask = readFramesTask; // to prevent queueing
                // The cache passes itself as the task parameter because ReadFramesTask is a static
                // class.
                readFramesTask.execute(FlacSampleCache.this);
            }
        }
    }

    @Override // PeakDataSource
    public short getScale() {
        // Samples are raw signed 16-bit values, so the full short range is the scale.
        return Short.MAX_VALUE;
    }

    /**
     * Returns 0 for a sample not cached yet; the prefetch started here may load it for a later
     * call.
     */
    public int getSample(long sampleIdx) {
        if (sLibLoaded) {
            prefetch(sampleIdx);
        }
        SampleBlock block = findBlock(sampleIdx);
        return block != null
                ? block.sampleAt(sampleIdx)
                : 0;
    }

    @Override // PeakDataSource
    public short[] getPeaks(int fromSample, int toSample, int width) {
        if (sLibLoaded) {
            // The prefetch is centred on the middle of the range; for example 1000 to 5000 centres
            // on 3000.
            int sampleIdx = (fromSample + toSample) / 2;
            prefetch(sampleIdx);
        }
        short[] envelope;
        final int env_factor = 8;
        int length = toSample - fromSample;
        // Example: 16000 samples over a width of 500 gives 2000 > 1000, so envelope mode with 2001
        // entries, one per 8 samples. 4000 samples gives 500, so raw mode with 4001 entries. Both
        // modes include toSample, which is why each adds 1.
        if (length / env_factor > 2 * width) {
            envelope = new short[length / env_factor + 1];
            SampleBlock block = findBlock(fromSample);
            if (block != null) {
                int i = 0;
                for (int s = fromSample; s <= toSample; s += env_factor) {
                    // Crossing a block end moves to the next block in start order. If there is
                    // none, the remaining entries stay 0.
                    if (s > block.end) {
                        block = nextBlock(block);
                        if (block == null) {
                            break;
                        }
                    }
                    envelope[i] = block.envelopeAt(s);
                    i++;
                }
            }
        } else {
            envelope = new short[length + 1];
            SampleBlock block = findBlock(fromSample);
            if (block != null) {
                int i = 0;
                for (int s = fromSample; s <= toSample; s++, i++) {
                    // Same block walk as the envelope loop, one sample at a time.
                    if (s > block.end) {
                        block = nextBlock(block);
                        if (block == null) {
                            break;
                        }
                    }
                    envelope[i] = block.sampleAt(s);
                }
            }
        }
        return envelope;
    }

    /**
     * @return null on success, otherwise the decoder index, the decoder init status
     * and the error code
     */
    public int[] loadFileSpans(List<File> flacFiles,
                               int viewSampleWidth) {
        // Cleared first so prefetch starts nothing while the spans are rebuilt, no sample of the
        // earlier files is served, and the first sample asked for starts a read.
        fileSpans = null;
        cacheStartBlock = -1;
        cacheEndBlock = -1;
        synchronized (blocks) {
            blocks.clear();
        }
        // On success holds the sample count of each file. Null means failure or no library, and
        // the three getters then report the native status.
        long[] sampleSizes = accessFlacForMetadata(flacFiles);
        if (sampleSizes == null) {
            return new int[]{
                    getAccessFlacForMetadataDecoderInitStatusIndex(),
                    getAccessFlacForMetadataDecoderInitStatus(),
                    getAccessFlacForMetadataErrorCode()
            };
        } else {
            // Taking the shorter length pairs each count with its own file.
            int minLength = Math.min(flacFiles.size(), sampleSizes.length);
            final ArrayList<FileRange> spans = new ArrayList<>(minLength);
            long lengthSoFar = 0;
            for (int i = 0; i < minLength; i++) {
                long fileSize = sampleSizes[i];
                long startSample = lengthSoFar;
                // Example: counts 1000 and 2500 give spans [0,1000) and [1000,3500), and
                // totalSamples becomes 3500.
                long endSample = (lengthSoFar = lengthSoFar + fileSize);
                spans.add(new FileRange(flacFiles.get(i), startSample, endSample));
            }
            // Set once filled, so a read still running never walks a list being built.
            fileSpans = spans;
            totalSamples = fileSpans.get(fileSpans.size() - 1).endSample;
            // Example: 10000 samples gives 10000 / 4096 = 2 in long division, and 2.5 rounds to 3
            // blocks.
            totalBlocks = Math.round(totalSamples / BLOCK_SIZE + 0.5f);
            // Example: a viewSampleWidth of 2048 gives blocksBefore 2 and blocksAfter 4, so the
            // prefetch window is twice as wide as the cache window.
            blocksBefore = (viewSampleWidth * 8) / BLOCK_SIZE / 2;
            blocksAfter = (viewSampleWidth * 2 * 8) / BLOCK_SIZE / 2;
            return null;
        }
    }

    @Override // FlacFile
    public void onFlacDataRead(long startSample, short[] samples) {
        pendingBlocks.add(new SampleBlock(startSample, samples));
    }

    public long getTotalSamples() {
        return totalSamples;
    }

    /**
     * Empty array used only as a monitor for readTask and the window fields in prefetch and
     * onReadDone.
     */
    private final Object[] lock = new Object[0];

    /**
     * Sorted by start after each commit and guarded by its own monitor.
     */
    private final ArrayList<SampleBlock> blocks;

    private final ArrayList<SampleBlock> pendingBlocks;

    /**
     * Non-null from the moment prefetch starts a read until onReadDone clears it.
     */
    private ReadFramesTask readTask;

    /**
     * Null before any load and while loadFileSpans rebuilds it.
     */
    private ArrayList<FileRange> fileSpans;

    private long totalSamples = 0;

    private long totalBlocks;
    private int blocksBefore;
    private int blocksAfter;

    /** No window yet, so that block 0 is read too. */
    private long cacheStartBlock = -1;
    /**
     * Window of blocks whose requests start no new read; set from blocksBefore in prefetch.
     */
    private long cacheEndBlock = -1;
    /**
     * Wider window that reads fill and commits trim to; set from blocksAfter.
     */
    private long prefetchStartBlock;
    private long prefetchEndBlock;

    /**
     * One file's place in the global stream, with an inclusive start and an exclusive end.
     */
    static final class FileRange {

        final File file;

        final long startSample;

        final long endSample;

        FileRange(File f, long ss, long es) {
            file = f;
            startSample = ss;
            endSample = es;
        }

        @Override
        public String toString() {
            return file.getAbsolutePath() + "  " + startSample + " " + endSample;
        }
    }

    /**
     * Decodes sampleCount samples from startSample onward, across file boundaries, in the
     * background. Blocks are committed on the background thread, and readTask is cleared
     * afterwards in onPostExecute so that prefetch can start the next read.
     */
    static final class ReadFramesTask extends AsyncTask<FlacSampleCache, Void, FlacSampleCache> {

        private final long startSample;
        private final int sampleCount;

        ReadFramesTask(long startSample, int sampleCount) {
            this.startSample = startSample;
            this.sampleCount = sampleCount;
        }

        protected FlacSampleCache readBlocks(FlacSampleCache... flacSampleCache) {
            final FlacSampleCache flacBgSamples = flacSampleCache[0];
            long periodStart = startSample;
            int periodToRead = sampleCount;
            while (periodToRead > 0) {
                FileRange at = FlacSampleCache.spanAt(flacBgSamples, periodStart);
                if (at != null) {
                    long flacStartSample = periodStart - at.startSample;
                    // Example: with spans [0,1000) and [1000,3500), a read of 500 from 800 decodes
                    // 200 samples at offset 800 of the first file, then 300 from offset 0 of the
                    // second.
                    int toRead = Math.min(periodToRead, (int) (at.endSample - periodStart));
                    flacBgSamples.readFramesFromFile(at.file.getAbsolutePath(),
                            at.startSample, flacStartSample, toRead);
                    periodToRead -= toRead;
                    periodStart += toRead;
                } else {
                    // Stops when the position lies outside every span, such as past the last file
                    // or while the spans are being rebuilt.
                    periodToRead = 0;
                }
            }
            FlacSampleCache.finishReadTask(flacBgSamples);
            return flacBgSamples;
        }

        protected void onReadDone(FlacSampleCache flacSampleCache) {
            // Cleared under the same lock that prefetch checks readTask with.
            synchronized (FlacSampleCache.getLock(flacSampleCache)) {
                FlacSampleCache.setReadTask(flacSampleCache, null);
            }
            FlacListener flacListener = flacSampleCache.getFlacListener();
            if (flacListener != null) {
                flacListener.onReadFinished();
            }
        }

        @Override
        protected FlacSampleCache doInBackground(FlacSampleCache... params) {
            return readBlocks(params);
        }

        @Override
        protected void onPostExecute(FlacSampleCache result) {
            onReadDone(result);
        }
    }

    /**
     * Static accessors that let the static nested task reach the private state of the cache.
     */
    static Object[] getLock(FlacSampleCache flacSampleCache) {
        return flacSampleCache.lock;
    }

    static void setReadTask(FlacSampleCache flacSampleCache, ReadFramesTask value) {
        flacSampleCache.readTask = value;
    }

    static void finishReadTask(FlacSampleCache flacSampleCache) {
        flacSampleCache.commitPendingBlocks();
    }

    static FileRange spanAt(FlacSampleCache flacSampleCache,
                            long sampleIdx) {
        return flacSampleCache.findFileSpan(sampleIdx);
    }

    /**
     * One decoded chunk covering start to end inclusive, together with its 8-sample envelope.
     */
    static final class SampleBlock implements Comparable {

        final long start;
        final long end;
        final short[] samples;
        final short[] envelope;

        SampleBlock(long start, short[] samples) {
            this.start = start;
            // Example: a start of 8192 with 4096 samples gives an end of 12287.
            this.end = this.start + samples.length - 1;
            this.samples = samples;

            // one envelope value per 8 samples: the sample of largest magnitude
            this.envelope = new short[(samples.length + 7) / 8];
            for (int i = 0; i < this.envelope.length; i++) {
                int first = i * 8;

                // Start at the opposite extremes so that the first sample replaces both.
                int maxAbsSoFarPos = Integer.MIN_VALUE;
                int maxAbsSoFarNeg = Integer.MAX_VALUE;

                for (int j = 0; j < 8 && first + j < samples.length; j++) {
                    short sample = samples[first + j];
                    maxAbsSoFarPos = Math.max(sample, maxAbsSoFarPos);
                    maxAbsSoFarNeg = Math.min(sample, maxAbsSoFarNeg);
                }
                // The sign is kept; on equal magnitude the positive value wins, so 7 and -7 give
                // 7. Samples past the last full group of 8 get an entry of their own.
                int winner = Math.abs(maxAbsSoFarNeg)
                        > Math.abs(maxAbsSoFarPos)
                        ? maxAbsSoFarNeg
                        : maxAbsSoFarPos;
                envelope[i] = (short) winner;
            }
        }

        /**
         * Orders blocks by start for the sort in commitPendingBlocks.
         */
        public int compareBlocks(SampleBlock comparesTo) {
            final Long value = this.start;
            return value.compareTo(comparesTo.start);
        }

        @Override
        public int compareTo(Object comparesTo) {
            return compareBlocks((SampleBlock) comparesTo);
        }

        public short sampleAt(long sampleIdx) {
            // The index has to lie in start to end; findBlock and the block walks in getPeaks keep
            // it there.
            return samples[(int) (sampleIdx - start)];
        }

        short envelopeAt(long sampleIdx) {
            // Example: start 8192 and sample 8200 give offset 8, which is envelope index 1.
            return envelope[(int) ((sampleIdx - start) / 8)];
        }
    }
}
