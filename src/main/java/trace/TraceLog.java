/*
 * Writes tab-separated trace lines to an array of PrintWriters, one writer per kind of record.
 * Each line is led by startOffset plus the uptime clock in milliseconds. All methods share one
 * StringBuilder, which each call fills, prints and empties, and every method does nothing while
 * enabled is false.
 */
package trace;

import android.os.SystemClock;

import com.brinolio.TPApp;
import com.brinolio.process.SignalTracker;

import java.io.File;
import java.io.PrintWriter;

public abstract class TraceLog {
    /**
     * Indexed by suffixOf; an index outside 0 to 3 throws ArrayIndexOutOfBoundsException.
     */
    private static final String[] suffixes = new String[]{".watch", ".hull", ".quality", ".ticks"};
    private static final StringBuilder buffer = new StringBuilder();

    /**
     * Caps logSamples at ten lines.
     */
    private static int count;

    /**
     * Slot 1 receives samples, slot 2 flags and slot 3 triples.
     */
    private static PrintWriter[] writers;
    private static long startOffset;

    private static boolean enabled = false;

    public static String suffixOf(int which) {
        return suffixes[which];
    }

    public static File getLogFile() {
        return new File(TPApp.getInstance().getFilesDir(), "alpha");
    }

    public static void reset() {

    }

    public static void logSamples(SignalTracker.WaveBuffer wb) {
        if (enabled) {
            if (count < 10) {
                ++count;
                int size = wb.size();
                buffer.append(startOffset + SystemClock.uptimeMillis()).append('\t');
                for (int i = 0; i < size; ++i) {
                    // Each sample adds its time and its value cast to int, which truncates the
                    // fraction.
                    buffer.append(wb.getTime(i)).append(';').append((int) wb.getValue(i)).append(';');
                }
                // Drops the final ';', so two samples (5, 1.7) and (9, 2.2) give 'T\t5;1;9;2';
                // with no samples it drops the tab instead.
                buffer.setLength(buffer.length() - 1);
                buffer.append('\n');
                writers[1].print(buffer.toString());
                buffer.setLength(0);
            }
        }


    }

    public static void logFlags(int time, int moment, boolean valid) {
        if (enabled) {
            buffer.append(startOffset + SystemClock.uptimeMillis())
                    .append('\t')
                    .append(time)
                    .append('\t')
                    .append(moment)
                    .append('\t')
                    .append(valid)
                    .append('\n');
            writers[2].print(buffer.toString());
            buffer.setLength(0);
        }
    }

    public static void logTriple(int i, int j, int clock) {
        if (enabled) {
            buffer.append(startOffset + SystemClock.uptimeMillis())
                    .append('\t')
                    .append(i)
                    .append('\t')
                    .append(j)
                    .append('\t')
                    .append(clock)
                    .append('\n');
            writers[3].print(buffer.toString());
            buffer.setLength(0);
        }
    }
}
