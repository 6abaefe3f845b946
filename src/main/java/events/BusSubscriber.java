package events;

import java.util.concurrent.Executor;

/**
 * Subscribes a handler to the events of one type; the handler runs on the given executor.
 */
public interface BusSubscriber {
    <T> void subscribe(Class<T> type, Executor executor, BusHandler<? super T> handler);
}
