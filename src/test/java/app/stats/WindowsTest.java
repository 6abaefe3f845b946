/*
 * Checks the fixed-capacity windows of app.stats and two statistics helpers. IntWindow,
 * FloatWindow and ShortWindow keep only the newest values up to their capacity and copy them out
 * oldest first. TrendPredictor fills gaps between added values and extrapolates from them.
 * RunningStats derives its spread from successive differences.
 */
package app.stats;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class WindowsTest
{
    @Test
    public void windowsWrapAroundOldestFirst()
    {
        // With a capacity of 4, adding 5 through 9 drops the 5 and leaves 6, 7, 8, 9.
        IntWindow ints = new IntWindow(4);
        ints.add(5);
        ints.add(6);
        // copyTo fills an array as long as the values held so far, oldest first.
        int[] partial = new int[2];
        ints.copyTo(partial);
        assertArrayEquals(new int[]{5, 6}, partial);
        for (int i = 7; i <= 9; i++)
            ints.add(i);
        int[] all = new int[4];
        ints.copyTo(all);
        assertArrayEquals(new int[]{6, 7, 8, 9}, all);
        assertEquals(6, ints.getFromOldest(0));
        assertEquals(8, ints.getFromNewest(1));
        assertEquals(9, ints.getLatest());
        assertEquals(9, ints.getMax());

        FloatWindow floats = new FloatWindow(3);
        floats.add(1f);
        floats.add(2f);
        assertFalse(floats.isFull());
        floats.add(3f);
        floats.add(4f);
        assertTrue(floats.isFull());
        float[] fs = new float[3];
        floats.copyTo(fs);
        assertArrayEquals(new float[]{2f, 3f, 4f}, fs, 0f);

        ShortWindow shorts = new ShortWindow(2);
        for (short s = 1; s <= 3; s++)
            shorts.add(s);
        short[] ss = new short[2];
        shorts.copyTo(ss);
        assertArrayEquals(new short[]{2, 3}, ss);
    }

    @Test
    public void predictorFillsGapsAndStatsUseSuccessiveDifferences()
    {
        // Adding 130 after 100 gives a size of 4, so the window holds 100, 110, 120, 130. predict
        // continues the step of 10 to 140.
        TrendPredictor predictor = new TrendPredictor(8, 10f);
        predictor.add(100);
        predictor.add(130);
        assertEquals(4, predictor.getSize());
        assertEquals(120, predictor.getFromNewest(1));
        assertEquals(140f, predictor.predict(), 0.01f);

        // The differences of 1, 3, 2 are 2 and -1. √5 is the root of 4 + 1, and the standard error
        // divides it by 3, the number of values added.
        RunningStats stats = new RunningStats(8);
        stats.add(1f);
        stats.add(3f);
        stats.add(2f);
        assertEquals(Math.sqrt(5), stats.getStdDev(), 1e-5);
        assertEquals(Math.sqrt(5) / 3, stats.getStandardError(), 1e-5);
    }
}
