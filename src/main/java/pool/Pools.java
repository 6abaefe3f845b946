/*
 * Builds pools whose free items form a stack linked through each item's own next link, so no
 * separate list storage is needed. acquire pops the top item, or asks the factory for a new one,
 * and calls onReset on every item it hands out. release calls onRelease, then pushes the item only
 * while fewer than maxFree are kept and otherwise drops it. wrap serialises both calls on the
 * wrapper's monitor.
 */
package pool;

/** Pools of reusable items, kept as a linked list of free items. */
public final class Pools
{
    private Pools()
    {
    }

    /** A pool that keeps at most maxFree released items; it is not thread-safe. */
    public static Pool create(PoolFactory factory, int maxFree)
    {
        return new FreeListPool(factory, maxFree);
    }

    /** A thread-safe view of pool. */
    public static Pool wrap(Pool pool)
    {
        return new SynchronizedPool(pool);
    }

    private static final class FreeListPool implements Pool
    {
        private final PoolFactory factory;
        private final int maxFree;
        private Poolable firstFree;
        private int freeCount;

        FreeListPool(PoolFactory factory, int maxFree)
        {
            this.factory = factory;
            this.maxFree = maxFree;
        }

        @Override
        public Object acquire()
        {
            Poolable item = firstFree;
            if (item == null)
            {
                item = factory.create();
            }
            else
            {
                firstFree = (Poolable) item.getNextPoolable();
                // Clearing the link keeps a handed-out item from holding on to the rest of the
                // free list.
                item.setNextPoolable(null);
                freeCount--;
            }
            factory.onReset(item);
            return item;
        }

        @Override
        public void release(Poolable item)
        {
            factory.onRelease(item);
            // With maxFree 0 nothing is kept, and every acquire creates a new item.
            if (freeCount < maxFree)
            {
                item.setNextPoolable(firstFree);
                firstFree = item;
                freeCount++;
            }
        }
    }

    private static final class SynchronizedPool implements Pool
    {
        private final Pool pool;

        SynchronizedPool(Pool pool)
        {
            this.pool = pool;
        }

        @Override
        public synchronized Object acquire()
        {
            return pool.acquire();
        }

        @Override
        public synchronized void release(Poolable item)
        {
            pool.release(item);
        }
    }
}
