/*
 * Feeds synthetic tick positions and sample streams into PeriodDetector, TempoEstimator,
 * MedianFilter and PeakDetector and checks what they report. The timing test builds 600 beats at
 * 44100 samples per second and checks calibration, rate, beat error and amplitude. The peak tests
 * use seeded Gaussian noise with a decaying sine, or a hand-made tick, and check which start,
 * crest and valley findPeaks reports.
 */
package app.cadence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Random;

/** Beat timing rules: rate tracking, rate voting and peak finding. */
@RunWith(RobolectricTestRunner.class)
public class CadenceTest
{
    @Test
    public void periodDetectorFollowsARateChange()
    {
        final ArrayList<float[]> samples = new ArrayList<>();
        // Holds the frequency and range passed to onCalibrated, for the checks after the run.
        final float[] calibrated = new float[3];
        final int[] stopped = new int[1];
        PeriodDetector detector = new PeriodDetector(44100, 52, new int[] {50, 60}, 0, new int[] {150, 140},
                new int[] {450, 400}, new PeriodDetector.Listener()
                {
                    @Override
                    public void onSample(int position, long time, int predicted, float period, float rate,
                            float beatError, int amplitude, boolean forward, float drift, int level, int altLevel,
                            int ampLevel)
                    {
                        // Keeps time, rate, beat error and amplitude of each sample; the other
                        // listener arguments go unchecked.
                        samples.add(new float[] {time, rate, beatError, amplitude});
                    }

                    @Override
                    public void onUnstable()
                    {
                    }

                    @Override
                    public void onCalibrated(float frequency, int rangeStart, int rangeEnd)
                    {
                        calibrated[0] = frequency;
                        calibrated[1] = rangeStart;
                        calibrated[2] = rangeEnd;
                    }

                    @Override
                    public void onStopped()
                    {
                        stopped[0]++;
                    }

                    @Override
                    public void onSpeedLevel(int level)
                    {
                    }
                });
        detector.onPeakStart(0);
        // 18000 bph: on time for 40 s, then losing 60 s/d for 80 s; tock 44 samples late, 261
        // samples from unlock to impulse (280° at 52° lift).
        double time = 0;
        for (int beat = 0; beat < 600; beat++)
        {
            // 8820 samples is 0.2 s at 44100 Hz, one beat at 18000 bph; after beat 200 (40 s) each
            // interval grows by the factor 1 + 60/86400, so the watch loses 60 s a day.
            time += 8820 * (beat < 200 ? 1 : 1 + 60 / 86400.0);
            // Delaying odd beats by 44 samples makes alternate intervals 8864 and 8776, which
            // differ by 88, the beat error checked below.
            int main = (int) Math.round(time) + (beat % 2 == 1 ? 44 : 0);
            // Both triples carry the same positions, with the end 261 samples after the start.
            detector.onPeakRange(main, -1, main + 261, main, -1, main + 261);
        }
        detector.onFlush();

        // A frequency of 5 matches five beats per second, that is 18000 bph.
        assertEquals(5, calibrated[0], 0);
        assertEquals(150, calibrated[1], 0);
        assertEquals(450, calibrated[2], 0);
        // The whole run must end in exactly one onStopped call.
        assertEquals(1, stopped[0]);
        // Each sample: time in ms, rate in s/d, beat error in samples (the interval difference),
        // amplitude.
        for (float[] sample : samples)
        {
            assertEquals(88, sample[2], 1);
            assertEquals(280, sample[3], 0);
            if (sample[0] < 40000)
            {
                assertEquals(0, sample[1], 0.1);
            }
            else if (sample[0] > 70000 && sample[0] < 71000)
            {
                // Half way through the 30 s integration time.
                assertEquals(-30, sample[1], 5);
            }
            else if (sample[0] > 101000)
            {
                assertEquals(-60, sample[1], 0.1);
            }
        }
        // More than 550 of the 600 beats must yield a sample, so only a short start-up may go
        // unreported.
        assertTrue(samples.size() > 550);

        TempoEstimator tempo = new TempoEstimator(44100, new int[] {50, 60}, new int[] {150, 140}, new int[] {450, 400});
        for (int beat = 0; beat < 5; beat++)
        {
            // Five beats 8820 samples apart give an estimate of 5 per second.
            tempo.addBeat(beat * 8820);
        }
        assertEquals(5, tempo.getBpmEstimate(), 0);
        // The first estimate stays until reset, then the new rate is found with its bounds.
        for (int beat = 1; beat < 6; beat++)
        {
            // Beats now 7350 samples apart (6 per second) follow the last beat at 4 × 8820, yet
            // the estimate must stay 5.
            tempo.addBeat(4 * 8820 + beat * 7350);
        }
        assertEquals(5, tempo.getBpmEstimate(), 0);
        // reset clears the held estimate, so the fresh beats can set a new one.
        tempo.reset();
        for (int beat = 0; beat < 5; beat++)
        {
            tempo.addBeat(100000 + beat * 7350);
        }
        assertEquals(6, tempo.getBpmEstimate(), 0);
        // Just as 150 and 450 went with the first rate, 140 and 400 are the entries at the
        // position of the new rate in the constructor arrays.
        assertEquals(140, tempo.getMinAmplitude());
        assertEquals(400, tempo.getMaxAmplitude());
    }

    @Test
    public void peakDetectorFindsTheTickButNothingInNoise()
    {
        // The fixed seed makes the noise, and with it the counts below, the same on every run.
        Random random = new Random(3);
        PeakDetector detector = new PeakDetector(44100);
        int maxima = 0;
        for (int i = 0; i < 86400; i++)
        {
            double value = random.nextGaussian() * 100;
            if (i >= 86000 && i < 86300)
            {
                // From sample 86000 a sine with a period of 11 samples and a peak of 8000,
                // decaying with a time constant of 40 samples, rises far above the noise, whose
                // standard deviation is 100.
                value += 8000 * Math.exp(-(i - 86000) / 40.0) * Math.sin(2 * Math.PI * (i - 86000) / 11);
            }
            if (detector.addSample(i, (short) Math.round(value)))
            {
                maxima++;
            }
        }
        // More than 20000 of the 86400 samples must be reported as maxima, noise included.
        assertTrue(maxima > 20000);
        // The detector keeps the last 1000 crests, about 3000 samples.
        // The rising track finds no start in the noise before the tick, and finds the tick's first
        // crest at 86003, starting from the last quiet crest before it.
        for (int from = 83700; from < 85800; from += 300)
        {
            // The seven 300-sample windows cover 83700 to 85800, all pure noise.
            int[] starts = {-1, -1};
            ArrayList rises = new ArrayList();
            detector.findPeaks(from, from + 300, starts, new int[1], rises, new ArrayList(), new int[2], 150, 450);
            assertEquals(-1, starts[0]);
            assertEquals(0, rises.size());
        }
        int[] starts = {-1, -1};
        int[] highest = {-1};
        ArrayList rises = new ArrayList();
        detector.findPeaks(85800, 86200, starts, highest, rises, new ArrayList(), new int[2], 150, 450);
        assertEquals(85999, starts[0]);
        // The sine peaks 2.75 samples in; among whole samples, 86003 reaches about 0.919 of 8000,
        // against 0.865 at 86002.
        assertEquals(86003, highest[0]);
        assertEquals(85999, ((PeakRise) rises.get(0)).startIndex);
    }

    @Test
    public void medianFilterTakesTheMiddleOfEachBlock()
    {
        // block[0] takes the sample median and block[1] the block median from the callback.
        final int[] block = new int[2];
        MedianFilter filter = new MedianFilter(100, new MedianFilter.Callback()
        {
            @Override
            public void onBlock(int medianA, int medianB, int medianBlockA)
            {
                block[0] = medianA;
                block[1] = medianBlockA;
            }

            @Override
            public void onWindowFull(int medianBlockA, int maxBlockB)
            {
            }
        });
        // A block of 10 samples, handed on when the 11th arrives: the middle pair is 50 and 60.
        for (int v = 100; v >= 0; v -= 10)
        {
            // Values 100, 90, …, 0 arrive; the middle pair of the first ten averages to 55.
            filter.add((short) v);
        }
        assertEquals(55, block[1]);
        assertEquals(55, block[0]);
    }

    @Test
    public void peakDetectorFindsTheLowestValleyAfterTheStart()
    {
        PeakDetector detector = new PeakDetector(1000);
        // Crests of 100, then a tick whose valleys are 200 (before 1000) and 300 (before 310).
        short[] tick = {1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 200, 1000, 300, 310, 1000};
        for (int k = 0; k < 1200; k++)
        {
            // Even indices hold 0 and odd ones the signal, so signal value k lands at 2k + 1.
            detector.addSample(2 * k, (short) 0);
            // tick[0] lands at 2 × 1100 + 1 = 2201, tick[10] (200) at 2221 and tick[12] (300) at
            // 2225.
            detector.addSample(2 * k + 1, k >= 1100 && k < 1100 + tick.length ? tick[k - 1100] : 100);
        }
        int[] starts = {-1, -1};
        int[] valleys = new int[2];
        detector.findPeaks(2180, 2260, starts, new int[1], new ArrayList(), new ArrayList(), valleys, 0, 450);
        // 2199 is the last crest of 100, at k = 1099, just before the tick.
        assertEquals(2199, starts[0]);
        assertEquals(2221, valleys[0]);
    }
}
