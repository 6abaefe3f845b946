package providers;

/**
 * A value whose provider may be bound later; handlers run once it is bound.
 */
public interface DeferredValue<T> {
    void whenReady(ReadyHandler<T> handler);

    interface ReadyHandler<T> {
        void onReady(ValueProvider<T> provider);
    }
}
