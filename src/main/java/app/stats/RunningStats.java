/*
 * Extends the float window with summary figures computed lazily: add() marks them dirty, and each
 * getter recomputes them from an oldest-to-newest copy before returning. These methods lock the
 * same instance as the inherited window methods.
 */
package app.stats;

public final class RunningStats extends FloatWindow {

    private final float samples[];
    private float mean;
    private float stdDev;
    private float trend;
    private float standardError;
    private boolean dirty = true;
    private float smoothing = 1;

    public RunningStats(int window) {
        super(window);
        samples = new float[window];
    }

    private void recompute() {
        dirty = false;
        int size = getSize();
        if (size > 0) {
            copyTo(samples);
            float sum = samples[0];
            float squares = 0;
            for (int i = 1; i < size; ++i) {
                sum += samples[i];
                float diff = samples[i - 1] - samples[i];
                squares += diff * diff;
            }
            mean = sum / size;
            // stdDev is the square root of the summed squared differences between consecutive
            // samples, and standardError is that root divided by size; samples 1, 3, 2 give
            // squares 5, stdDev about 2.236 and standardError about 0.745.
            stdDev = (float) Math.sqrt(squares);
            standardError = (float) (Math.sqrt(squares) / size);
            float sumSum = 0;
            float uncertainty = 0;

            trend = 0;
            if (smoothing != 0) {
                float thr = stdDev * smoothing;
                float deviation = thr > 0 ? -1F / thr : 0;
                // Samples more than thr above the mean are skipped, and the rest weigh 1 -
                // dist/thr, so values below the mean count more. For 1, 3, 2 the weights are about
                // 1.447, 0.553 and 1, giving trend 2 - 0.894/3, about 1.70.
                for (int i = 0; i < size; ++i) {
                    float dist = samples[i] - mean;
                    if (dist <= thr) {
                        float value = (1 + dist * deviation);
                        sumSum += value;
                        uncertainty += dist * value;
                    }
                }
                // Divide by zero... resist the temptation!
                if (sumSum != 0)
                    trend = mean + uncertainty / sumSum;
            }
        }
    }

    @Override
    public synchronized void add(float value) {
        super.add(value);
        dirty = true;
    }

    public synchronized float getStandardError() {
        if (dirty)
            recompute();
        return standardError;
    }

    public synchronized float getStdDev() {
        if (dirty)
            recompute();
        return stdDev;
    }

    public synchronized float getTrend() {
        if (dirty)
            recompute();
        return trend;
    }
}
