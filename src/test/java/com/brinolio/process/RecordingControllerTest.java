/*
 * Runs a live measurement end to end. TickSource stands behind ShadowAudioRecord and supplies 20 s
 * of synthetic ticks and tocks. RecordingController takes them from AudioRecordProcess through to
 * its listener, the database row, the part record and the result files. The test waits for the
 * source to run dry, calls stop, and then waits for onFinished before it checks rate, beat error,
 * amplitude and the stored data. A second test writes two steps with MeasurementWriter and checks
 * that each step's samples are read back from their own file.
 */
package com.brinolio.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.media.AudioRecord;

import com.brinolio.ClockDatabase;
import com.brinolio.TPApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import app.measure.MeasurementData;
import app.measure.MeasurementFiles;
import app.measure.MeasurementWriter;
import audio.MeasurementProcess;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A live measurement of a synthetic watch, from the microphone recorder through the whole
 * pipeline to the database and the result files.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingControllerTest
{
    /** 18000 bph at 44.1 kHz: 8820 samples per beat, less 10 s/d. */
    static final double PERIOD = 8820 * (1 - 10 / 86400.0);
    /** Odd beats come this many samples (2 ms) late. */
    static final double BEAT_OFFSET = 88.2;
    /** Unlock to impulse: 52° lift angle at 280° amplitude, 8820 / π · asin(52 / 560). */
    static final double LIFT = 8820 / Math.PI * Math.asin(52 / 560.0);

    /** Tick and tock, two decaying bursts each, in noise. */
    static final class TickSource implements ShadowAudioRecord.AudioRecordSource
    {
        /**
         * The fixed seed gives the same noise on every run.
         */
        private final Random noise = new Random(7);
        private final long length;
        /**
         * Released once the source has produced all length samples.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        /**
         * Carries the sample count across reads, so beats stay in phase from one buffer to the
         * next.
         */
        private long position;

        TickSource(double seconds)
        {
            // For example, 20 s becomes 882000 samples.
            length = Math.round(seconds * 44100);
        }

        @Override
        public int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking)
        {
            // Past length the buffer is filled with zeros. The full size is always returned, so
            // the recorder never sees a short read.
            for (int i = 0; i < size; i++, position++)
            {
                buffer[offset + i] = position < length ? sample(position) : 0;
            }
            // This is reached again on every later read, and CountDownLatch ignores a countDown
            // once it is at zero.
            if (position >= length)
            {
                done.countDown();
            }
            return size;
        }

        private short sample(long n)
        {
            double value = noise.nextGaussian() * 30;
            // A beat's second burst starts about 261 samples after it and lasts 300 samples, and
            // odd beats add 88.2 more. That is far less than PERIOD, so only the previous and the
            // current beat can reach sample n.
            long beat = (long) Math.floor(n / PERIOD);
            for (long j = Math.max(0, beat - 1); j <= beat; j++)
            {
                // Odd beats start BEAT_OFFSET late, which gives the beat error.
                double start = j * PERIOD + (j % 2 == 1 ? BEAT_OFFSET : 0);
                // A 5000 burst marks the unlock and a 12000 burst LIFT samples later marks the
                // impulse.
                value += burst(n - start, 5000) + burst(n - start - LIFT, 12000);
            }
            return (short) Math.round(value);
        }

        private static double burst(double t, double amplitude)
        {
            // Nonzero only for t from 0 to 300 samples. It decays with a 25-sample time constant
            // and rings with an 11-sample period, about 4 kHz.
            return t < 0 || t > 300 ? 0 : amplitude * Math.exp(-t / 25) * Math.sin(2 * Math.PI * t / 11);
        }
    }

    @After
    public void clearSource()
    {
        // Removes the source provider, so it cannot feed recorders in later tests.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void liveMeasurementReportsRateBeatErrorAmplitudeAndStoresIt() throws Exception
    {
        final TickSource source = new TickSource(20);
        // Every recorder gets this same source.
        ShadowAudioRecord.setSourceProvider(record -> source);
        // Holds the last values from onLevels: rate, beat error, amplitude and level.
        final float[] levels = new float[4];
        // Holds the last bph in slot 0 and the last progress level in slot 1.
        final int[] reported = new int[2];
        final CountDownLatch finished = new CountDownLatch(1);
        RecordingController.RecordingListener listener = new RecordingController.RecordingListener()
        {
            @Override
            public void onReady()
            {
            }

            @Override
            public void onProgress(int level)
            {
                reported[1] = level;
            }

            @Override
            public void onLevels(float rate, float beatError, int amplitude, int level, int altLevel, int ampLevel)
            {
                levels[0] = rate;
                levels[1] = beatError;
                levels[2] = amplitude;
                levels[3] = level;
            }

            @Override
            public void onBeatsPerHour(int bph)
            {
                reported[0] = bph;
            }

            @Override
            public void onFinished()
            {
                finished.countDown();
            }
        };
        SignalTracker.TrackerListener noTicks = new SignalTracker.TrackerListener()
        {
            @Override
            public void onPeakStart(int sampleIndex)
            {
            }

            @Override
            public void onPeakRange(int la, int lp, int le, int ra, int rp, int re)
            {
            }

            @Override
            public void onFlush()
            {
            }
        };
        AudioRecord recorder = TPApp.createRecorder();
        MeasurementProcess microphone = new AudioRecordProcess(recorder);
        int[] rates = {50, 55, 60, 70, 80, 100};
        int[] ampMin = {150, 150, 150, 150, 150, 150};
        int[] ampMax = {450, 450, 450, 450, 450, 450};
        // The 44100 and 52 come back as samplerate and liftangle in the parameters file, and the 3
        // comes back as the row's clock_id.
        RecordingController controller = new RecordingController(listener, noTicks, microphone, 44100, 52f,
                rates, 3, 0, null, ampMin, ampMax);
        controller.setIntegrationTimes(30, 30);
        // Waits until the source has produced all 20 s, then stops and waits for onFinished.
        assertTrue(source.done.await(60, TimeUnit.SECONDS));
        controller.stop();
        assertTrue(finished.await(30, TimeUnit.SECONDS));

        // 44100 / 8820 is 5 beats a second, which is 18000 an hour.
        assertEquals(18000, reported[0]);
        // PERIOD is 10 s/d short, so the rate comes out near +10.
        assertEquals(10, levels[0], 2);
        // The engine's beat error is the difference of the two alternate intervals.
        assertEquals(2 * BEAT_OFFSET / 44.1, levels[1], 1.5);
        // With a 52 lift angle, the LIFT spacing corresponds to 280 degrees.
        assertEquals(280, levels[2], 5);
        assertEquals(4, levels[3], 0);
        assertEquals(3, reported[1]);

        long id = controller.getMeasurementId();
        ContentValues row = ClockDatabase.getInstance().getMeasurement(id);
        assertEquals(3, (long) row.getAsLong("clock_id"));
        assertEquals(5, row.getAsFloat("frequency"), 0);
        assertEquals(levels[2], row.getAsInteger("amplitude"), 0);
        Cursor parts = ClockDatabase.getInstance().getParts(id);
        // The run is stored as a single part, whose beat error file is named after the id and step
        // 0.
        assertEquals(1, parts.getCount());
        parts.moveToFirst();
        assertEquals(id + "_0.csv", parts.getString(parts.getColumnIndex("beat_error_file")));
        parts.close();

        MeasurementData data = new MeasurementData(id, false);
        List readings = data.readSamples(0);
        // Twenty seconds of measurement must give more than 40 readings. The last one must match
        // the final values sent to the listener.
        assertTrue(readings.size() > 40);
        MeasurementData.Reading last = (MeasurementData.Reading) readings.get(readings.size() - 1);
        assertEquals(levels[2], last.amplitude, 0);
        assertEquals(levels[1], last.beatError, 0.001);
        assertEquals(5, data.getFrequency(), 0);
        // The stream for this id, step 0 and 2 holds the settings as key=value lines.
        BufferedReader parameters = new BufferedReader(new InputStreamReader(MeasurementFiles.openInput(id, 0, 2)));
        assertEquals("samplerate=44100.0", parameters.readLine());
        assertEquals("liftangle=52.0", parameters.readLine());
        assertEquals("force_frequency=0.0", parameters.readLine());
        parameters.close();
    }

    @Test
    public void eachStepReadsItsOwnBeatErrorFile() throws Exception
    {
        MeasurementWriter writer = new MeasurementWriter(3);
        // Each step stores one sample, with time 1000 in step 0 and 2000 in step 1.
        // readSamples(step) must therefore return that step's own sample.
        for (int step = 0; step < 2; step++)
        {
            writer.start(step, 5f, "step");
            writer.writeSample(0, 1000 * (step + 1), 10, 280, 0.5f, 280, 0, 0, 0, 1f);
            writer.stop();
        }
        MeasurementData data = new MeasurementData(writer.getMeasurementId(), false);
        assertEquals(1000, ((MeasurementData.Reading) data.readSamples(0).get(0)).time);
        assertEquals(2000, ((MeasurementData.Reading) data.readSamples(1).get(0)).time);
    }
}
