package components;

import providers.ValueProvider;

import java.util.Set;

/**
 * The container a component factory reads its requirements from.
 */
public interface ComponentLookup {
    <T> T get(Class<T> type);

    <T> Set<T> getSet(Class<T> type);

    <T> ValueProvider<T> getProvider(Class<T> type);

    Object getQualified(QualifiedType type);
}
