package app.inject;

import providers.ValueProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// Provides the set of values of a collection of providers, resolved on first use.
class SetProvider<T> implements ValueProvider<Set<T>> {

    // Resolved values; null until first get().
    private volatile Set<T> resolved = null;
    // Providers not resolved yet; null once resolved.
    private volatile Set<ValueProvider<T>> pending = Collections.newSetFromMap(new ConcurrentHashMap<>());

    // Moves the data from the stage area to the resolved.
    private synchronized void resolveAll() {
        for (ValueProvider<T> provider : pending) {
            T value = provider.get();
            // Values are collected as a set, so equal values from different providers appear only
            // once.
            resolved.add(value);
        }
        // A null pending set marks that every provider has been resolved.
        pending = null;
    }

    synchronized void addProvider(ValueProvider<T> provider) {
        // Before the first get() providers are staged; after it they are resolved at once so the
        // resolved set stays complete.
        if (resolved == null) {
            pending.add(provider);
        }
        else {
            T value = provider.get();
            resolved.add(value);
        }
    }

    SetProvider(Collection<ValueProvider<T>> values) {
        pending.addAll(values);
    }

    static <T> SetProvider<T> fromCollection(Collection<ValueProvider<T>> values) {
        return new SetProvider<>(values);
    }

    @Override
    @SuppressWarnings("SynchronizeOnThis")
    public Set<T> get() {
        if (resolved == null)
            synchronized (this) {
                if (resolved == null) {
                    resolved = Collections.newSetFromMap(new ConcurrentHashMap<>());
                    resolveAll();
                }
            }
        // Callers get a read-only view, and values from providers added later through addProvider
        // still show up in it.
        return Collections.unmodifiableSet(resolved);
    }
}
