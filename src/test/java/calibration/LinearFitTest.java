/*
 * Checks LinearFit on exact data, y = x / 44000 + 0.25 for x = 441000, 882000 and so on. The
 * reciprocal of the slope must therefore be 44000, the intercept 0.25 and r² 1.
 */
package calibration;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class LinearFitTest
{
    @Test
    public void fitsAKnownSlope()
    {
        // As the calibration uses it: sample counts against elapsed seconds at 44 kHz.
        double[] xs = new double[30];
        double[] ys = new double[30];
        for (int i = 0; i < 30; i++)
        {
            xs[i] = 441000 * (i + 1);
            ys[i] = xs[i] / 44000.0 + 0.25;
        }
        LinearFit fit = new LinearFit(xs, ys);
        assertEquals(44000, 1 / fit.slope, 1e-6);
        assertEquals(0.25, fit.intercept, 1e-9);
        assertEquals(1, fit.rSquared, 1e-12);
    }
}
