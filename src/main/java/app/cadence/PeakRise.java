/*
 * An immutable record of one rise or drop between two sample positions, with height derived as
 * peak minus baseline.
 */
package app.cadence;

public final class PeakRise implements Comparable {
    public final int baseline;
    public final int height;
    public final int peak;
    public final boolean isShallow;
    public final int startIndex;
    public final int endIndex;

    @Override
    public String toString() {
        return "[Rise " + this.startIndex + "-" + this.endIndex + "  Y " + this.baseline + " R " + this.height + "]";
    }

    public PeakRise(int startIndex, int endIndex, int baseline, int peak, boolean isShallow) {
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.baseline = baseline;
        this.peak = peak;
        this.height = peak - baseline;
        this.isShallow = isShallow;
    }

    /**
     * Positive when b is taller, so sorting puts the tallest first; heights 300 and 500 give 200,
     * which places 500 ahead.
     */
    public int compareHeight(PeakRise b) {
        return b.height - this.height;
    }

    @Override
    public int compareTo(Object other) {
        return compareHeight((PeakRise) other);
    }
}
