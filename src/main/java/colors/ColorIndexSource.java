package colors;

import android.util.SparseIntArray;

/**
 * Colour index per data point of a chart series: 0 (red) to 4 (dark green) picks from
 * ScrollingPaperView.colorPalette, -1 means no colour.
 */
public final class ColorIndexSource
{
    private final SparseIntArray entries = new SparseIntArray();

    public synchronized void put(int index, int colorIndex)
    {
        entries.put(index, colorIndex);
    }

    /** Sets the colour of the point just added at index, from its quality level. */
    public void addEntry(int index, int level)
    {
        put(index, level);
    }

    public synchronized int getColorIndex(int index)
    {
        return entries.get(index, -1);
    }

    public int indexOf(long index)
    {
        return getColorIndex((int) index);
    }
}
