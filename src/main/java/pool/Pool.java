package pool;

/** Pool made by {@link Pools}. */
public interface Pool extends ObjectPool
{
}
