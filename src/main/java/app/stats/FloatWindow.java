/*
 * Holds the latest floats in a fixed-capacity circular buffer that overwrites the oldest once
 * full.
 */
package app.stats;

// Fixed size float window.
public class FloatWindow {
    private final float[] values;
    private final int capacity;
    private int head = 0;
    private int count = 0;
    // Total number of values written.
    private int writes = 0;

    public FloatWindow(int capacity) {
        this.capacity = capacity;
        values = new float[capacity];
    }

    public int getCapacity() {
        return capacity;
    }

    public synchronized void add(float value) {
        values[head] = value;
        head = ((head + 1) % capacity);
        count = Math.min(count + 1, capacity);
        ++writes;
    }

    public synchronized boolean isFull() {
        return count == capacity;
    }

    public synchronized int getSize() {
        return count;
    }

    /**
     * Copies oldest to newest, and the target needs count slots. Before the buffer fills, head
     * equals count, so only the second copy moves data; with capacity 4 after 6 adds, head is 2
     * and slots 2, 3 then 0, 1 are copied.
     */
    public synchronized void copyTo(float[] target) {
        if (count > 0) {
            System.arraycopy(values, head, target, 0, count - head);
            System.arraycopy(values, 0, target, count - head, head);
        }
    }
}
