/*
 * Tests the spectral filter, the noise profile process, fan-out of frames to child stages, and the
 * shared frame pool. A fresh pool from framePool is installed on QueuedProcess before processes
 * are built, because that pool is static and shared. The noise tests feed 4096-sample frames
 * through processBuffer, which works in place. The profile is first learned from the opening
 * second of input and then subtracted from later input. The pool test checks that no frame is held
 * by two threads at once, and it reads the created counter to bound how many frames the factory
 * made.
 */
package com.brinolio.process;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fft.SpectralFilter;
import pool.Pool;
import pool.PoolFactory;
import pool.Poolable;
import pool.Pools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/** The noise profile with its spectral filter, and the shared frame pool. */
@RunWith(RobolectricTestRunner.class)
public class PipelinePartsTest
{
    /**
     * Counts frames made by the pool factory. JUnit builds a new test instance per test, so the
     * count starts at zero in each test.
     */
    private final AtomicInteger created = new AtomicInteger();

    private Pool framePool()
    {
        // Builds a pool of Pipeline.Frame objects with 50 as the capacity argument, wrapped by
        // Pools.wrap. The reset and release hooks do nothing to the frame.
        return Pools.wrap(Pools.create(new PoolFactory()
        {
            @Override
            public Poolable create()
            {
                // Counted before returning, so every frame the factory makes is included.
                created.incrementAndGet();
                return new Pipeline.Frame();
            }

            @Override
            public void onReset(Poolable item)
            {
            }

            @Override
            public void onRelease(Poolable item)
            {
            }
        }, 50));
    }

    /**
     * Root mean square over the half-open range [from, to), with each product taken in double. An
     * empty range gives 0 / 0, which is NaN.
     */
    private static double rms(short[] samples, int from, int to)
    {
        double sum = 0;
        for (int i = from; i < to; i++)
        {
            sum += samples[i] * (double) samples[i];
        }
        return Math.sqrt(sum / (to - from));
    }

    @Test
    public void spectralFilterRoundTripAndNoiseProfileRemovesTheNoiseFloor()
    {
        // A fixed seed makes both the window and the later noise repeatable, so the rms thresholds
        // below give the same result on every run.
        Random random = new Random(5);
        short[] window = new short[64];
        for (int i = 0; i < 64; i++)
        {
            // The values run from -15000 to 24999, so the window has a clearly nonzero mean for
            // bin 0 to carry. Every value fits in a short.
            window[i] = (short) (random.nextInt(40000) - 15000);
        }
        SpectralFilter filter = new SpectralFilter(64, 44100);
        short[] out = new short[64];
        // Analysing and then synthesizing with nothing changed must give the window back sample
        // for sample.
        filter.analyze(window);
        filter.synthesize(out);
        assertArrayEquals(window, out);
        // Without bin 0 the window loses its mean, and nothing else.
        double mean = 0;
        for (short value : window)
        {
            mean += value / 64.0;
        }
        // Only bin 0 is zeroed, and synthesis reuses the earlier analysis without analysing again.
        // Each output is then the input less its mean, within 1 for rounding.
        filter.setMagnitude(0, 0);
        filter.synthesize(out);
        for (int i = 0; i < 64; i++)
        {
            assertEquals(window[i] - mean, out[i], 1);
        }

        QueuedProcess.setBufferPool(framePool());
        // Held in an array so the anonymous listener can change it.
        final int[] done = new int[1];
        NoiseProfileProcess noise = new NoiseProfileProcess(44100);
        noise.setProgressListener(new NoiseProfileProcess.ProgressListener()
        {
            @Override
            public void onProgress(int current, int total)
            {
            }

            @Override
            public void onDone()
            {
                done[0]++;
            }
        });
        // 44100 / 64 = 689 windows of noise: 10 frames and a part pass through unchanged.
        Pipeline.Frame frame = new Pipeline.Frame();
        // The profile needs 689 windows, or 44096 samples. Ten frames give 40960 samples, all
        // still learning, so those frames come back unchanged. The profile completes 3136 samples
        // into the 11th frame, so that frame's output is not checked.
        for (int f = 0; f < 11; f++)
        {
            for (int i = 0; i < 4096; i++)
            {
                frame.samples[i] = (short) Math.round(random.nextGaussian() * 300);
            }
            // Cloned first because processBuffer changes frame.samples in place.
            short[] input = frame.samples.clone();
            noise.processBuffer(frame);
            if (f < 10)
            {
                assertArrayEquals(input, frame.samples);
            }
        }
        assertEquals(1, done[0]);
        // Then the floor, twice the quietest spectra, is taken off: noise drops, a tick stays.
        for (int i = 0; i < 4096; i++)
        {
            // Samples 2048 to 2347 carry a sine burst that starts at 8000 and decays with a
            // 40-sample time constant. The first half of the frame holds noise alone.
            double tick = i >= 2048 && i < 2348 ? 8000 * Math.exp(-(i - 2048) / 40.0) * Math.sin(i / 2.0) : 0;
            frame.samples[i] = (short) Math.round(random.nextGaussian() * 300 + tick);
        }
        short[] input = frame.samples.clone();
        noise.processBuffer(frame);
        // A second onDone must not follow once the profile is finished.
        assertEquals(1, done[0]);
        // The noise-only half must come out below a third of its input rms.
        assertTrue(rms(frame.samples, 0, 2048) < rms(input, 0, 2048) / 3);
        // The first 64 samples of the tick must keep at least 90% of their input rms.
        assertTrue(rms(frame.samples, 2048, 2112) > rms(input, 2048, 2112) * 0.9);
    }

    @Test
    public void noiseProfileFinishesWithoutAProgressListener()
    {
        QueuedProcess.setBufferPool(framePool());
        NoiseProfileProcess noise = new NoiseProfileProcess(44100);
        Random random = new Random(5);
        Pipeline.Frame frame = new Pipeline.Frame();
        // The profile is done within the 11th frame, so the 12th loses its noise.
        for (int f = 0; f < 12; f++)
        {
            for (int i = 0; i < 4096; i++)
            {
                frame.samples[i] = (short) Math.round(random.nextGaussian() * 300);
            }
            // With no listener set, the profile must still finish. The 12th frame, with a standard
            // deviation of 300, must then come out below an rms of 100.
            noise.processBuffer(frame);
        }
        assertTrue(rms(frame.samples, 0, 4096) < 100);
    }

    @Test
    public void everyChildGetsAFrameOfItsOwn()
    {
        final Pool pool = framePool();
        QueuedProcess.setBufferPool(pool);
        final List<Pipeline.Frame> seen = new ArrayList<>();
        QueuedProcess[] stages = new QueuedProcess[3];
        for (int s = 0; s < stages.length; s++)
        {
            // Each stage records the frame it is given and then hands it back with releaseBuffer.
            stages[s] = new QueuedProcess()
            {
                @Override
                protected void processBuffer(Pipeline.Frame buffer)
                {
                    seen.add(buffer);
                    releaseBuffer(buffer);
                }
            };
        }
        stages[0].addChild(stages[1]);
        stages[0].addChild(stages[2]);
        // Stage 0 forwards a pool frame marked with 7 to both children.
        Pipeline.Frame frame = (Pipeline.Frame) pool.acquire();
        frame.samples[0] = 7;
        stages[0].forwardToChildren(frame);
        for (int s = 1; s < stages.length; s++)
        {
            // requestStop comes before run, so run handles the queued frame on the test thread and
            // then returns. The test relies on this, because seen must hold one frame per child.
            stages[s].requestStop();
            stages[s].run();
        }
        // Both children get the samples, and no frame goes back to the pool twice.
        assertEquals(7, seen.get(0).samples[0]);
        assertEquals(7, seen.get(1).samples[0]);
        // If a frame had gone back to the pool twice, these two acquires could return the same
        // object.
        assertNotSame(pool.acquire(), pool.acquire());
    }

    @Test
    public void framePoolHandsEachFrameToOneThreadAtATime() throws Exception
    {
        final Pool pool = framePool();
        // An identity set records which frames are out, so two equal frames are still told apart.
        final Set<Object> inUse = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));
        final AtomicInteger clashes = new AtomicInteger();
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++)
        {
            threads[t] = new Thread(() ->
            {
                Poolable[] held = new Poolable[3];
                for (int round = 0; round < 20000; round++)
                {
                    for (int i = 0; i < held.length; i++)
                    {
                        held[i] = (Poolable) pool.acquire();
                        // If add fails, another thread still holds this frame.
                        if (!inUse.add(held[i]))
                        {
                            clashes.incrementAndGet();
                        }
                    }
                    for (Poolable frame : held)
                    {
                        // The frame is removed from the set before it is released. Otherwise
                        // another thread could acquire it and add it first, which would count a
                        // false clash.
                        inUse.remove(frame);
                        pool.release(frame);
                    }
                }
            });
            threads[t].start();
        }
        for (Thread thread : threads)
        {
            thread.join();
        }
        assertEquals(0, clashes.get());
        // Never more than 12 frames were out at once, so no more were made.
        assertTrue(created.get() <= 12);
    }
}
