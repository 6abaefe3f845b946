package pool;

/** Item of a pool; free items are linked through these two methods. */
public interface Poolable
{
    void setNextPoolable(Object next);

    Object getNextPoolable();
}
