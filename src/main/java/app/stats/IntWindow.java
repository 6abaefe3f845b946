/*
 * Holds the latest ints in a fixed-capacity circular buffer, with reads by position counted from
 * either end.
 */
package app.stats;

// Fixed size int window.
public class IntWindow {
    private final int[] values;
    private final int capacity;
    private int head = 0;
    private int count = 0;
    // Total number of values written.
    private int writes = 0;

    public IntWindow(int capacity) {
        this.capacity = capacity;
        values = new int[capacity];
    }

    public synchronized void add(int value) {
        values[head] = value;
        head = ((head + 1) % capacity);
        count = Math.min(count + 1, capacity);
        ++writes;
    }

    /**
     * Offset 0 is the oldest value; with capacity 4 after 6 adds, head 2 and count 4 give slot
     * (2+0-4+4)%4 = 2.
     */
    public synchronized int getFromOldest(int offset) {
        return values[(head + offset - count + capacity) % capacity];
    }

    public synchronized int getLatest() {
        return values[(head - 1 + capacity) % capacity];
    }

    /**
     * Scans only the first count slots, which hold every stored value whether or not the buffer
     * has wrapped; because it starts from 0, the result is never negative.
     */
    public synchronized int getMax() {
        int max = 0;
        for (int i = 0; i < count; ++i)
            max = Math.max(max, values[i]);
        return max;
    }

    public synchronized int getFromNewest(int offset) {
        return values[(head - 1 - offset + capacity) % capacity];
    }

    public synchronized int getSize() {
        return count;
    }

    // Copies the values from oldest to newest.
    public synchronized void copyTo(int[] target) {
        if (count > 0) {
            System.arraycopy(values, head, target, 0, count - head);
            System.arraycopy(values, 0, target, count - head, head);
        }
    }

}
