/*
 * Holds the latest shorts in a fixed-capacity circular buffer that overwrites the oldest once
 * full.
 */
package app.stats;

// Fixed size short window.
public class ShortWindow {
    private final short[] values;
    private final int capacity;
    private int head = 0;
    private int count = 0;
    // Total number of values written.
    private int writes = 0;

    public ShortWindow(int capacity) {
        this.capacity = capacity;
        values = new short[capacity];
    }

    public synchronized void add(short value) {
        values[head] = value;
        head = ((head + 1) % capacity);
        count = Math.min(count + 1, capacity);
        ++writes;
    }

    public synchronized int getSize() {
        return count;
    }

    // Copies the values from oldest to newest.
    public synchronized void copyTo(short[] target) {
        // Before the buffer fills, head equals count, so the first copy is empty and the second
        // moves all stored values starting from slot 0.
        if (count > 0) {
            System.arraycopy(values, head, target, 0, count - head);
            System.arraycopy(values, 0, target, count - head, head);
        }
    }
}
