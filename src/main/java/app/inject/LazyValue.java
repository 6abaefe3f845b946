/*
 * Computes the value from the provider on the first get() and returns that same value afterwards;
 * double-checked locking makes the provider run once even under concurrent calls.
 */
package app.inject;

import providers.ValueProvider;

public class LazyValue<T> implements ValueProvider<T> {

    /**
     * Private sentinel, so a null from the provider is cached like any other value.
     */
    private static final Object UNINITIALIZED = new Object();

    private volatile Object value = UNINITIALIZED;
    private volatile ValueProvider<T> provider;

    public LazyValue(ValueProvider<T> provider) {
        this.provider = provider;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T get() {
        Object result = value;
        if (result == UNINITIALIZED) {
            synchronized (this) {
                if ((result = value) == UNINITIALIZED) {
                    result = provider.get();
                    // Cache the value and drop the provider, it is not needed anymore.
                    value = result;
                    provider = null;
                }
            }
        }
        return (T) result;
    }
}
