package fft;

/**
 * Discrete Fourier transform of one window of real samples. analyze splits the window into a
 * magnitude and a phase per frequency bin (0 up to half the window); after the magnitudes are
 * changed, synthesize turns them back into samples with the same phases. Left untouched, the
 * window comes back as it went in.
 */
public final class SpectralFilter
{
    private final int size;
    private final double[] cos;
    private final double[] sin;
    private final float[] magnitudes;
    private final double[] phases;

    public SpectralFilter(int windowSize, float sampleRate)
    {
        size = windowSize;
        cos = new double[size];
        sin = new double[size];
        for (int i = 0; i < size; i++)
        {
            cos[i] = Math.cos(2 * Math.PI * i / size);
            sin[i] = Math.sin(2 * Math.PI * i / size);
        }
        magnitudes = new float[size / 2 + 1];
        phases = new double[size / 2 + 1];
    }

    public void analyze(short[] samples)
    {
        for (int k = 0; k < magnitudes.length; k++)
        {
            double re = 0;
            double im = 0;
            for (int n = 0; n < size; n++)
            {
                int t = k * n % size;
                re += samples[n] * cos[t];
                im -= samples[n] * sin[t];
            }
            magnitudes[k] = (float) Math.hypot(re, im);
            phases[k] = Math.atan2(im, re);
        }
    }

    public float[] getMagnitudes()
    {
        return magnitudes;
    }

    public void setMagnitude(int bin, float magnitude)
    {
        magnitudes[bin] = magnitude;
    }

    public void synthesize(short[] out)
    {
        final int bins = magnitudes.length;
        double[] re = new double[bins];
        double[] im = new double[bins];
        for (int k = 0; k < bins; k++)
        {
            // Bins between 0 and the middle stand for their mirror image as well.
            double weight = k == 0 || 2 * k == size ? 1 : 2;
            re[k] = weight * magnitudes[k] * Math.cos(phases[k]);
            im[k] = weight * magnitudes[k] * Math.sin(phases[k]);
        }
        for (int n = 0; n < size; n++)
        {
            double sum = 0;
            for (int k = 0; k < bins; k++)
            {
                int t = k * n % size;
                sum += re[k] * cos[t] - im[k] * sin[t];
            }
            long value = Math.round(sum / size);
            out[n] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value));
        }
    }
}
