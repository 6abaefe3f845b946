package chart;

import com.brinolio.views.ScrollingPaperView;

import java.util.Arrays;

/**
 * Growing series of (time, value) points for ScrollingPaperView, in ascending time. The five
 * constructor flags say how it is drawn; it has no title, centre marker or reversed axis.
 */
public class ChartDataSeries implements ScrollingPaperView.DataSource
{
    private final boolean peakData;
    private final boolean stepped;
    private final boolean axisLine;
    private final boolean grid;
    private final boolean mirrored;
    private long[] times = new long[256];
    private float[] values = new float[256];
    private int count;

    public ChartDataSeries(boolean peakData, boolean stepped, boolean axisLine, boolean grid, boolean mirrored)
    {
        this.peakData = peakData;
        this.stepped = stepped;
        this.axisLine = axisLine;
        this.grid = grid;
        this.mirrored = mirrored;
    }

    /** Appends a point and returns its index. */
    public synchronized int addPoint(long time, float value)
    {
        if (count == times.length)
        {
            times = Arrays.copyOf(times, count * 2);
            values = Arrays.copyOf(values, count * 2);
        }
        times[count] = time;
        values[count] = value;
        return count++;
    }

    public synchronized void clear()
    {
        count = 0;
    }

    @Override
    public boolean isPeakData()
    {
        return peakData;
    }

    @Override
    public boolean isMirrored()
    {
        return mirrored;
    }

    @Override
    public boolean isStepped()
    {
        return stepped;
    }

    @Override
    public boolean isReversed()
    {
        return false;
    }

    @Override
    public boolean hasGrid()
    {
        return grid;
    }

    @Override
    public boolean hasCenterMarker()
    {
        return false;
    }

    @Override
    public boolean hasTitle()
    {
        return false;
    }

    @Override
    public String getTitle()
    {
        return null;
    }

    @Override
    public boolean hasAxisLine()
    {
        return axisLine;
    }

    @Override
    public boolean isTimeBased()
    {
        return false;
    }

    @Override
    public synchronized long getMinTime()
    {
        return count > 0 ? times[0] : 0;
    }

    @Override
    public synchronized long getMaxTime()
    {
        return count > 0 ? times[count - 1] : 0;
    }

    @Override
    public synchronized int size()
    {
        return count;
    }

    @Override
    public synchronized long getTime(int index)
    {
        return times[index];
    }

    @Override
    public synchronized float getValue(int index)
    {
        return values[index];
    }

    /** The point's index, or -(insertion point) - 1 when no point has that time. */
    @Override
    public synchronized int findIndex(long time)
    {
        return Arrays.binarySearch(times, 0, count, time);
    }

    /** The point at time, else the next later one, else the last. */
    @Override
    public synchronized int indexAt(long time)
    {
        int index = findIndex(time);
        return index < 0 ? Math.min(-(index + 1), count - 1) : index;
    }
}
