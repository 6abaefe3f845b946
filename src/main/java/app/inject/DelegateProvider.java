package app.inject;

import providers.DeferredValue;
import providers.DeferredValue.ReadyHandler;
import providers.ValueProvider;

// Provider whose delegate is bound later; handlers registered before that run once it is bound.
class DelegateProvider<T> implements ValueProvider<T>, DeferredValue<T> {

    // No-op delegate setter
    private static final ReadyHandler NO_OP_SETTER = provider -> ignore(provider);

    // Marks that no delegate is bound yet.
    private static final ValueProvider NULL_PROVIDER = () -> returnNull();

    // Handlers waiting for the delegate to be bound.
    private ReadyHandler<T> setter;

    /**
     * Volatile so get() and the unlocked check in whenReady see a delegate bound on another
     * thread.
     */
    private volatile ValueProvider<T> delegate;

    private DelegateProvider(ReadyHandler<T> setter, ValueProvider<T> delegate) {
        this.setter = setter;
        this.delegate = delegate;
    }

    static <T> DelegateProvider<T> create() {
        // Starts with a no-op handler so chaining always has a left side and setDelegate always
        // has a handler to call.
        return new DelegateProvider<T>(NO_OP_SETTER, (ValueProvider<T>) NULL_PROVIDER);
    }

    private static <T> void ignore(ValueProvider<T> va) {
    }

    private static <T> T returnNull() {
        return null;
    }

    private static <T> void chain(ReadyHandler<T> left, ReadyHandler<T> right, ValueProvider<T> va) {
        left.onReady(va);
        right.onReady(va);
    }

    static <T> DelegateProvider<T> of(ValueProvider<T> provider) {
        // Already bound, so whenReady runs handlers at once and setDelegate throws; the null
        // handler is never reached.
        return new DelegateProvider<>(null, provider);
    }

    // Runs the handler now if the delegate is bound, otherwise once it gets bound.
    @SuppressWarnings({"unchecked", "SynchronizeOnThis"})
    @Override
    public void whenReady(ReadyHandler<T> setter) {
        ValueProvider<T> d = delegate;
        // Fast path without the lock when the delegate is already bound.
        if (d != NULL_PROVIDER)
            setter.onReady(d);
        else {
            boolean chain = false;
            synchronized (this) {
                d = delegate;
                // Checked again under the lock: if setDelegate ran meanwhile it has already taken
                // the chain, so the handler must run here instead.
                if (d != NULL_PROVIDER)
                    chain = true;
                else {
                    final ReadyHandler<T> oldSetter = this.setter;
                    // Appends after the earlier handlers, so handlers run in registration order.
                    this.setter = (ValueProvider<T> va) -> {
                        chain(oldSetter, setter, va);
                    };
                }
            }
            // The handler runs outside the lock.
            if (chain)
                setter.onReady(d);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        return delegate.get();
    }

    // Binds the delegate; may be called only once.
    @SuppressWarnings("SynchronizeOnThis")
    void setDelegate(ValueProvider<T> delegate) {
        if (this.delegate != NULL_PROVIDER)
            throw new IllegalStateException("provide() can be called only once.");
        ReadyHandler<T> setter;
        synchronized (this) {
            setter = this.setter;
            // Cleared so the chained handlers are released after running once.
            this.setter = null;
            this.delegate = delegate;
        }
        // Notify the handlers registered before binding.
        setter.onReady(delegate);
    }
}
