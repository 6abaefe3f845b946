/*
 * Adds each reading to the int window, first filling large rises with interpolated points, and
 * refits a line over the absolute sample values after each add once more than three samples are
 * held. The fit starts from the mean and the mean step, then two passes correct average and slope
 * using residuals weighted by penalty(). predict() evaluates the line one step past the newest
 * sample.
 */
package app.stats;

// Fits a line to the recent samples, assigning more weight to values closer to the model line,
// to minimize the effect of aberrant spikes.
public final class TrendPredictor extends IntWindow {
    private final int reweightPasses = 2;
    private final int[] samples;
    private final float interval;
    private float average;
    private float slope;
    private int deviation;
    private int threshold;
    private int jitter;
    private int limit;
    private boolean stale;

    public TrendPredictor(int window, float interval) {
        super(window);
        this.interval = interval;
        samples = new int[window];
    }

    /**
     * Offsets are centered on the window, so for size 4 indices 0..3 map to -1.5, -0.5, 0.5 and
     * 1.5, and the line passes through average midway.
     */
    private float lineValue(int index, float average, float slope, int size) {
        return average + slope * (index - size / 2F + 0.5F);
    }

    private void refit() {
        deviation = -1;
        jitter = -1;
        int lastValue = Math.abs(samples[0]);
        float sum = lastValue;
        int size = getSize();
        int slopeAcc = 0;
        int slopeSlopeAcc = 0;
        int prev = 0;
        for (int i = 1; i < size; ++i) {
            int value = Math.abs(samples[i]);
            sum += value;
            int slope = value - lastValue;
            slopeAcc += slope;
            // The term is skipped whenever the previous step is 0, which includes the first step.
            slopeSlopeAcc += prev != 0 ? (slope - prev) * (slope - prev) : 0;
            prev = slope;
            lastValue = value;
        }
        average = sum / size;
        slope = slopeAcc / (size - 1F);
        jitter = (int) Math.round(Math.sqrt(slopeSlopeAcc / (float) size));
        limit = jitter * 2;

        for (int i = 0; i < reweightPasses; ++i) {
            // On the first pass deviation is still -1, so enlarge is 0 and penalty() returns
            // weight 1 for every residual.
            float enlarge = deviation > 0 ? -1F / threshold : 0;
            float conserve = -1F / limit;
            float distSum = 0;
            int slopeSum = 0;
            int distSquareSum = 0;
            int slopeSquareSum = 0;
            float weightSum = 0;

            for (int j = 0; j < size; ++j) {
                int value = Math.abs(samples[j]);
                float trendVal = lineValue(j, average, slope, size);
                float dist = value - trendVal;
                distSquareSum += dist * dist;
                float enlarged = penalty(dist, threshold, enlarge);
                distSum += trendVal + dist * enlarged;
                if (j > 0) {
                    float jitterAccel = (value - lastValue - slope);
                    slopeSquareSum += jitterAccel * jitterAccel;
                    float used = penalty(Math.round(jitterAccel), limit, conserve);
                    if (used > 0) {
                        weightSum += used;
                        slopeSum += jitterAccel * used;
                    }
                }
                lastValue = value;
            }
            average = distSum / size;
            // Shifts slope by the weighted mean of how far each step differs from it; slopeSum is
            // an int, so the running sum is truncated at each addition.
            slope += slopeSum / weightSum;
            deviation = (int) Math.round(Math.sqrt(distSquareSum / (float) size));
            jitter = (int) Math.round(Math.sqrt(slopeSquareSum / (float) size));
            threshold = deviation * 2;
            limit = jitter * 2;
        }
    }


    private void refreshIfStale() {
        stale = false;
        int size = getSize();
        copyTo(samples);
        // With three or fewer samples no fit runs, so average and slope keep their previous
        // values, which start at 0.
        if (size > 3)
            refit();
    }

    /**
     * With a negative factor, the weight falls linearly from 1 at dist 0 toward 0 at the
     * threshold, and it is 1 at or past it; threshold 10 and factor -0.1 give 0.6 for dist 4.
     */
    private float penalty(float dist, int threshold, float factor) {
        return factor < 0 && Math.abs(dist) < threshold ? 1 + (float) Math.abs(dist) * factor : 1;
    }

    @Override
    public synchronized void add(int value) {
        stale = true;
        // Add intermediate point, if there is enough of them.
        int size = getSize();
        if (size > 0) {
            int oldValue = getLatest();
            float delta = value - oldValue;
            int missing = Math.round(delta / interval);
            // Only rises of at least 1.5 intervals interpolate: interval 10, latest 100 and value
            // 130 give missing 3, so 110 and 120 are added before 130. Falls never do.
            if (missing > 1) {
                refreshIfStale();
                // Interpolate missing values.
                delta = delta / missing;
                for (int i = 1; i < missing; i++)
                    super.add(Math.round(oldValue + i * delta));
            }
        }
        super.add(value);
        refreshIfStale();
    }

    public synchronized float predict() {
        if (stale)
            refreshIfStale();
        // Index size is one step past the newest sample, so for size 4 the offset is 2.5.
        return lineValue(getSize(), average, slope, getSize());
    }
}
