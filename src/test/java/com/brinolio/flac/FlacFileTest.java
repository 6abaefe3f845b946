/*
 * Runs the FLAC natives through the app's code and compares decoded output with generated noise. A
 * Source stage feeds a fixed signal through a Pipeline into the FLAC writer, which splits the
 * recording into numbered files. FlacSampleCache reads stored parts as one continuous sample
 * range, loading in the background, so tests poll while idling the main looper until the samples
 * arrive. Status-code checks cover a missing part and an unwritable path, and a calibration run
 * must find a level of 5 from a stored tick recording.
 */
package com.brinolio.flac;

import android.os.Looper;

import com.brinolio.SavedTestFixture;
import com.brinolio.TPApp;
import com.brinolio.process.CalibrationController;
import com.brinolio.process.Pipeline;
import com.brinolio.process.QueuedProcess;
import com.brinolio.process.WriteFlacProcess;

import audio.MeasurementProcess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The FLAC natives (src/main/c) through the app's writer, sample cache and calibration reader.
 */
@RunWith(RobolectricTestRunner.class)
public class FlacFileTest
{
    /**
     * Samples per pipeline frame; every signal here is a whole number of frames, which Source
     * relies on.
     */
    private static final int FRAME = 4096;

    /** Hands the signal on frame by frame, as the microphone stage does, then stops. */
    private static final class Source extends MeasurementProcess
    {
        private final short[] signal;

        Source(short[] signal)
        {
            this.signal = signal;
        }

        /**
         * Source only produces frames, so it has nothing to do with incoming buffers.
         */
        @Override
        protected void processBuffer(Pipeline.Frame buffer)
        {
        }

        @Override
        protected void runMessages()
        {
            // Each step copies a full FRAME, so a signal length that is not a multiple of FRAME
            // would make arraycopy throw on the last frame.
            for (int at = 0; at < signal.length; at += FRAME)
            {
                Pipeline.Frame frame = obtainBuffer();
                System.arraycopy(signal, at, frame.samples, 0, FRAME);
                forwardToChildren(frame);
            }
            // Stopping the children after the last frame lets the writer finish its files and
            // report onFinished.
            requestStop();
            stopChildren();
        }
    }

    /** Decodes a whole file back through readFramesFromFile. */
    private static short[] decode(File file, long length)
    {
        short[] samples = new short[(int) length];
        FlacFile decoder = new FlacFile()
        {
            @Override
            public void onFlacDataRead(long startSample, short[] data)
            {
                // The callback may deliver the file in pieces; each is placed at its own start
                // sample.
                System.arraycopy(data, 0, samples, (int) startSample, data.length);
            }
        };
        decoder.readFramesFromFile(file.getAbsolutePath(), 0, 0, (int) length);
        return samples;
    }

    private static short[] noise(int length)
    {
        // The fixed seed gives the same noise on every run, so failures can be reproduced.
        Random random = new Random(7);
        short[] signal = new short[length];
        for (int i = 0; i < length; i++)
        {
            // Gaussian noise with a standard deviation of 3000 exercises the encoder with varied
            // sample values.
            signal[i] = (short) (random.nextGaussian() * 3000);
        }
        return signal;
    }

    @Test
    public void recordingLandsInNumberedFlacFilesThatDecodeBack() throws Exception
    {
        // The native library must have loaded, or none of the encoding below can run.
        assertTrue(FlacFile.sLibLoaded);
        File dir = TPApp.getInstance().getPreferredSoundDir();
        dir.mkdirs();
        // A time-based base name keeps this recording from matching files left over from earlier
        // runs.
        String base = Long.toString(System.currentTimeMillis());
        // 647 frames: a part holds 646, so the last frame starts <millis>_1.flac.
        short[] signal = noise(647 * FRAME);
        WriteFlacProcess writer = new WriteFlacProcess(dir, base, null);
        CountDownLatch finished = new CountDownLatch(1);
        writer.setListener(new QueuedProcess.ProcessCallback()
        {
            @Override
            public void onStarted(QueuedProcess process)
            {
            }

            @Override
            public void onFinished(QueuedProcess process)
            {
                finished.countDown();
            }
        });
        Source source = new Source(signal);
        // The chain runs source into writer, and start2 starts from the source, whose runMessages
        // pushes the whole signal.
        new Pipeline()
        {
        }.chain(source, writer).start2(source);
        // The latch is released only by the writer's onFinished, within 60 s.
        assertTrue(finished.await(60, TimeUnit.SECONDS));

        File first = new File(dir, base + "_0.flac");
        File second = new File(dir, base + "_1.flac");
        // The header metadata gives the sample count per file: 646 × 4096 = 2646016 in _0 and 4096
        // in _1.
        long[] counts = new FlacSampleCache().accessFlacForMetadata(Arrays.asList(first, second));
        assertArrayEquals(new long[]{646 * FRAME, FRAME}, counts);
        assertArrayEquals(Arrays.copyOfRange(signal, 0, 646 * FRAME), decode(first, 646 * FRAME));
        assertArrayEquals(Arrays.copyOfRange(signal, 646 * FRAME, signal.length), decode(second, FRAME));
    }

    @Test
    public void sampleCacheShowsStoredPartsEndToEnd() throws Exception
    {
        File dir = TPApp.getInstance().getPreferredSoundDir();
        dir.mkdirs();
        short[] signal = noise(5 * FRAME);
        File first = new File(dir, "rec_0.flac");
        File second = new File(dir, "rec_1.flac");
        // The first three frames go to rec_0 and frames 3–4 to rec_1, so the file boundary lies at
        // sample 3 × 4096 = 12288.
        SavedTestFixture.encode(first, signal, 0, 3 * FRAME);
        SavedTestFixture.encode(second, signal, 3 * FRAME, 5 * FRAME);

        FlacSampleCache cache = new FlacSampleCache();
        CountDownLatch read = new CountDownLatch(1);
        cache.setFlacListener(new FlacFile.FlacListener()
        {
            @Override
            public void onReadError(int errorCode)
            {
            }

            @Override
            public void onProgress(int progress)
            {
            }

            @Override
            public void onReadFinished()
            {
                read.countDown();
            }
        });
        // A null result means every listed part opened; the total spans both files, 5 × 4096 =
        // 20480 samples.
        assertNull(cache.loadFileSpans(FlacFileUtils.listFlacFiles(dir, "rec"), 44100));
        assertEquals(5 * FRAME, cache.getTotalSamples());
        // 4 × 4096 + 5 = 16389 lies in the second file, 4101 samples past its start.
        int inSecond = 4 * FRAME + 5;
        // The first call starts the read in the background.
        cache.getSample(inSecond);
        // Polls for up to 600 × 50 ms = 30 s, idling the main looper so the read's completion
        // callback can run.
        for (int i = 0; i < 600 && read.getCount() > 0; i++)
        {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(signal[inSecond], cache.getSample(inSecond));
        // The range 12188..12388 straddles the file boundary. With 200 points over 200 samples,
        // the peaks equal the raw samples, 201 of them counting both ends.
        short[] wave = cache.getPeaks(3 * FRAME - 100, 3 * FRAME + 100, 200);
        assertArrayEquals(Arrays.copyOfRange(signal, 3 * FRAME - 100, 3 * FRAME + 101), wave);
    }

    @Test
    public void sampleCacheServesTheListLoadedLastAndShortBlocks() throws Exception
    {
        File dir = TPApp.getInstance().getFilesDir();
        short[] signal = noise(2 * FRAME);
        File first = new File(dir, "old_0.flac");
        File second = new File(dir, "new_0.flac");
        SavedTestFixture.encode(first, signal, 0, FRAME);
        SavedTestFixture.encode(second, signal, FRAME, 2 * FRAME);
        FlacSampleCache cache = new FlacSampleCache();
        // A read that runs while no spans are set finds none and stops.
        new FlacSampleCache.ReadFramesTask(0, FRAME).readBlocks(cache);
        assertNull(cache.loadFileSpans(Arrays.asList(first), 44100));
        assertEquals(signal[5], awaitSample(cache, 5, signal[5]));
        // Loading a second list replaces the first, so position 5 now maps to new_0.flac, which
        // holds signal[FRAME + 5].
        assertNull(cache.loadFileSpans(Arrays.asList(second), 44100));
        assertEquals(signal[FRAME + 5], awaitSample(cache, 5, signal[FRAME + 5]));
        // The 4 samples past the last full group of 8 have an envelope entry too.
        assertEquals(-9, new FlacSampleCache.SampleBlock(0, new short[]{0, 0, 0, 0, 0, 0, 0, 0, 1, -9, 3, 0}).envelopeAt(11));
    }

    /** Asks for a sample until the background read brings the expected value, for up to 10 s. */
    private static int awaitSample(FlacSampleCache cache, long at, int expected) throws InterruptedException
    {
        // Polls for up to 200 × 50 ms = 10 s; each call may start a read, and idling delivers the
        // result.
        for (int i = 0; i < 200 && cache.getSample(at) != expected; i++)
        {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Returns the last value read, so a timeout shows up as a mismatch in the caller's
        // assertEquals.
        return cache.getSample(at);
    }

    @Test
    public void failuresComeBackAsStatusCodes()
    {
        File dir = TPApp.getInstance().getFilesDir();
        File part = new File(dir, "part_0.flac");
        SavedTestFixture.encode(part, noise(FRAME), 0, FRAME);
        FlacSampleCache cache = new FlacSampleCache();
        // The second part is missing: its index and libFLAC's "error opening file" come back.
        assertArrayEquals(new int[]{1, 4, 0},
                cache.loadFileSpans(Arrays.asList(part, new File(dir, "part_1.flac")), 44100));
        FlacFile encoder = new FlacFile()
        {
            @Override
            public void onFlacDataRead(long startSample, short[] data)
            {
            }
        };
        // The encoder is created before any file is opened and destroyed afterwards.
        encoder.createFlacEncoder();
        // The "none" directory does not exist, so opening the output file fails with a code other
        // than MY_ENCODER_OK.
        assertTrue(encoder.createFlacFile(new File(dir, "none/part_0.flac")) != FlacFile.MY_ENCODER_OK);
        encoder.destroyFlacEncoder();
    }

    @Test
    public void calibrationFindsTheRateOfAStoredRecording() throws Exception
    {
        short[] signal = SavedTestFixture.ticks(160);
        File file = new File(TPApp.getInstance().getFilesDir(), "ticks_0.flac");
        SavedTestFixture.encode(file, signal, 0, signal.length);

        // A one-element array lets the callback hand its value back to the test thread.
        float[] level = new float[1];
        CountDownLatch done = new CountDownLatch(1);
        new CalibrationController(new CalibrationController.CalibrationListener()
        {
            @Override
            public void onFrequency(float frequency)
            {
                level[0] = frequency;
                done.countDown();
            }

            @Override
            public void onCalibrationFailed()
            {
                // A failure releases the latch as well, so the test does not wait the full 60 s;
                // level stays 0 and the assertion below fails.
                done.countDown();
            }
        }, file, new int[]{50, 55, 60}, new int[]{406, 369, 338}, new int[]{1226, 1115, 1022});
        assertTrue(done.await(60, TimeUnit.SECONDS));
        // The reported level must be within 0.05 of 5.0.
        assertEquals(5.0f, level[0], 0.05f);
    }
}
