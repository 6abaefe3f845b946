/*
 * Sums delta values and, on every windowSize-th call, returns the square root of their integer
 * mean and starts over, otherwise -1; deltas 9, 16, 9, 16 with window 4 give sqrt(50 / 4) =
 * sqrt(12), truncated to 3.
 */
package app.cadence;

public final class RmsAverager {
    private long sumOfSquares;
    private int firstValue;
    private final int windowSize;
    private int count;

    public RmsAverager(int windowSize) {
        this.windowSize = windowSize;
    }

    public int accumulate(int value, int delta) {
        int result = -1;
        if (this.count == 0) {
            this.firstValue = value;
        }
        this.sumOfSquares += delta;
        this.count++;
        if (this.count >= this.windowSize) {
            this.count = 0;
            result = (int) Math.sqrt(this.sumOfSquares / this.windowSize);
            this.sumOfSquares = 0L;
        }
        return result;
    }
}
