package pool;

/** Hands out items and takes them back. */
public interface ObjectPool
{
    /** Returns a free item, or a new one when none is free; never null. */
    Object acquire();

    void release(Poolable item);
}
