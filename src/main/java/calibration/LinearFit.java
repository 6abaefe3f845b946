/*
 * Fits a straight line y = intercept + slope * x to paired arrays by least squares and keeps the
 * slope, intercept and fit statistics as final fields.
 */
package calibration;

final class LinearFit {
    public final double intercept;
    public final double slope;
    public final double slopeVariance;
    public final double residualVariance;
    public final double rSquared;

    LinearFit(double[] xs, double[] ys) {

        int N = xs.length;

        // first pass
        double sx = 0.0;
        double sy = 0.0;
        for (int i = 0; i < N; i++) {
            sx += xs[i];
            sy += ys[i];
        }
        double xbar = sx / N;
        double ybar = sy / N;

        // second pass: compute summary statistics
        double xxbar = 0.0;
        double yybar = 0.0;
        double xybar = 0.0;
        // Sums are taken about the means, which keeps precision for large x values such as 441000
        // to 13230000.
        for (int i = 0; i < N; i++) {
            xxbar += (xs[i] - xbar) * (xs[i] - xbar);
            yybar += (ys[i] - ybar) * (ys[i] - ybar);
            xybar += (xs[i] - xbar) * (ys[i] - ybar);
        }

        // If all xs are equal, xxbar is zero and the slope is not finite.
        slope = xybar / xxbar;
        intercept = ybar - slope * xbar;

        // more statistical analysis
        double ssr = 0.0;
        double regressionSum = 0.0;
        for (int i = 0; i < N; i++) {
            double fit = slope * xs[i] + intercept;
            ssr += (fit - ys[i]) * (fit - ys[i]);
            regressionSum += (fit - ybar) * (fit - ybar);
        }

        rSquared = regressionSum / yybar;

        // Divides by N - 2 degrees of freedom, so more than two points are needed.
        residualVariance = ssr / (N - 2);
        slopeVariance = residualVariance / xxbar;
    }

}
