package providers;

/**
 * Supplies a value on demand; implemented by the lazy, set and deferred providers of app.inject.
 */
public interface ValueProvider<T> {
    T get();
}
