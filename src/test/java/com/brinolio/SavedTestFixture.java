/*
 * Holds the setup steps for the saved-test tests. premium sets the billing purchases,
 * saveMeasurement stores a clock and a two-sample measurement whose signal base is "tick", ticks
 * synthesizes a deterministic tick signal and encode writes a slice of it to a FLAC file. The
 * tests name those files tick_N.flac so they belong to the saved measurement. startOnSavedTests
 * and page bring up the screen and locate its fragment, and until waits on the main looper for the
 * asynchronous loading those steps start.
 */
package com.brinolio;

import android.content.ContentValues;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.brinolio.flac.FlacFile;
import com.brinolio.process.Pipeline;

import app.measure.MeasurementWriter;

import java.io.File;
import java.util.Collections;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper for issue 9: a saved test as a recording leaves it (database rows, beat file, FLAC
 * parts) and the main screen on page 2.
 */
public final class SavedTestFixture
{
    /**
     * Samples per encoder frame; ticks makes whole multiples of it, and encode copies this many
     * samples per write.
     */
    public static final int FRAME = 4096;

    private SavedTestFixture()
    {
    }

    /** Premium only through the billing stand-in's test call, else unpaid. */
    public static void premium(boolean paid) throws Exception
    {
        // Paid installs a single purchase whose productIds names the premium product; unpaid
        // installs an empty list.
        BillingClient.setTestPurchases(paid
                ? Collections.singletonList(new Purchase("{\"productIds\":[\"com.brinolio.premium\"],"
                        + "\"purchaseState\":1,\"purchaseToken\":\"t\",\"acknowledged\":true}", "s"))
                : Collections.<Purchase>emptyList());
    }

    /** Omega Speedmaster with a two-line beat file; signal file base "tick", frequency 0. */
    public static long saveMeasurement(ClockDatabase db) throws Exception
    {
        return saveMeasurement(db, 0);
    }

    /** The same test with its two samples at start and start + 1000 ms. */
    public static long saveMeasurement(ClockDatabase db, long start) throws Exception
    {
        // Clock row columns; the id returned by saveClock ties the measurement to this clock.
        ContentValues clock = new ContentValues();
        clock.put("hersteller", "Omega");
        clock.put("modell", "Speedmaster");
        clock.put("gehaeuserev", "145.022");
        clock.put("seriennr", "AB12345");
        clock.put("gehaeusematerial", 0);
        clock.put("beschreibung", "Moonwatch");
        long clockId = db.saveClock(-1, clock);
        MeasurementWriter writer = new MeasurementWriter(clockId);
        // Frequency 0 is stored, so a loaded test has to take its rate from the audio.
        writer.start(0, 0f, "tick");
        // The tests read these values back: 1.25 and 1.5 as abfallfehler, 280 and 290 as
        // amplitude, 2.0 and 2.5 as beat error; the second sample is 44100 samples and 1000 ms
        // after the first.
        writer.writeSample(0, start, 10, 0, 1.25f, 280, 4, 2, 1, 2.0f);
        writer.writeSample(44100, start + 1000, 11, 0, 1.5f, 290, 4, 2, 1, 2.5f);
        writer.stop();
        // This comment is the row title that the chooser shows.
        db.setComment(writer.getMeasurementId(), "first test");
        return writer.getMeasurementId();
    }

    /** 18000 bph: 5 beats a second, each three decaying bursts 300 samples apart, in noise. */
    public static short[] ticks(int frames)
    {
        // One entry per sample, for example ticks(5) gives 5 * 4096 = 20480 samples.
        short[] signal = new short[frames * FRAME];
        // The fixed seed makes the noise, and so every expected sample, the same on each run.
        Random random = new Random(3);
        for (int i = 0; i < signal.length; i++)
        {
            // The beat period is 8820 samples: at 44100 Hz that is 0.2 s, so 5 beats a second and
            // 5 * 3600 = 18000 per hour.
            int inBeat = i % 8820;
            double burst = 0;
            // Bursts start at 0, 300 and 600 samples into the beat, and each one adds only once it
            // has started; the third has twice the height of the others.
            for (int at = 0; at <= 600; at += 300)
            {
                if (inBeat >= at)
                {
                    // Each burst decays with a time constant of 40 samples: 40 samples after onset
                    // it is at e^-1, about 0.37 of its peak.
                    burst += Math.exp(-(inBeat - at) / 40.0) * (at == 600 ? 12000 : 6000);
                }
            }
            // At the third onset the sum is about 12000 + 6000e^-7.5 + 6000e^-15, roughly 12003,
            // so with noise of deviation 30 the cast to short does not overflow.
            signal[i] = (short) (Math.sin(i) * burst + random.nextGaussian() * 30);
        }
        return signal;
    }

    public static void encode(File file, short[] signal, int from, int to)
    {
        // The read callback is left empty because only the encoding side is used.
        FlacFile encoder = new FlacFile()
        {
            @Override
            public void onFlacDataRead(long startSample, short[] data)
            {
            }
        };
        // The encoder is created before the file is opened, and the file is closed before the
        // encoder is destroyed.
        encoder.createFlacEncoder();
        assertEquals(FlacFile.MY_ENCODER_OK, encoder.createFlacFile(file));
        Pipeline.Frame frame = new Pipeline.Frame();
        // Writes signal[at, at + FRAME) per pass; for example, from 3 * FRAME to 5 * FRAME writes
        // two frames.
        for (int at = from; at < to; at += FRAME)
        {
            System.arraycopy(signal, at, frame.samples, 0, FRAME);
            assertEquals(FlacFile.MY_ENCODER_OK, encoder.write(frame));
        }
        assertEquals(FlacFile.MY_ENCODER_OK, encoder.closeCreated());
        encoder.destroyFlacEncoder();
    }

    /** The app started as a user starts it (calibrated already), on page 2. */
    public static ActivityController<BeatErrorActivity> startOnSavedTests()
    {
        // commit() stores the rate synchronously, so the activity built next already reads it.
        TPApp.getInstance().getPrefs().edit().putFloat("measured_samplerate", 44100f).commit();
        ActivityController<BeatErrorActivity> controller = Robolectric.buildActivity(BeatErrorActivity.class).setup();
        // Idled so that work posted during setup finishes before the pager is switched.
        shadowOf(Looper.getMainLooper()).idle();
        controller.get().<ViewPager>findViewById(R.id.ticko_view_pager).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Returns the first ShowTestFragment attached to the activity, or null when there is none.
     */
    public static ShowTestFragment page(BeatErrorActivity activity)
    {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
        {
            if (f instanceof ShowTestFragment)
            {
                return (ShowTestFragment) f;
            }
        }
        return null;
    }

    /** Idles the main looper until the condition holds, for at most a minute. */
    public static void until(BooleanSupplier condition) throws InterruptedException
    {
        // The deadline is 60000 ms from now.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
        {
            // The sleep gives background loaders time to run, and the idle then runs whatever they
            // posted to the main thread.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The condition is checked once more, so a timeout fails the test, while a condition that
        // became true on the last pass still passes.
        assertTrue(condition.getAsBoolean());
    }
}
