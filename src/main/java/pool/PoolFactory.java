package pool;

/** Creates the items of a pool and is told when one is handed out or given back. */
public interface PoolFactory
{
    Poolable create();

    /** Called before an item is handed out. */
    void onReset(Poolable item);

    /** Called when an item is given back. */
    void onRelease(Poolable item);
}
