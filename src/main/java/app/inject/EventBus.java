package app.inject;

import events.BusEvent;
import events.BusHandler;
import events.BusPublisher;
import events.BusSubscriber;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import com.google.android.gms.common.internal.Preconditions;

// In-process publish/subscribe event bus with thread-safe invocation
class EventBus implements BusSubscriber, BusPublisher {

    private final Executor executor;

    // Handlers per event type, each with the executor that runs it.
    private final Map<Class, ConcurrentHashMap<BusHandler, Executor>> subscribers = new HashMap<>();

    // Events posted before the queue is drained; null once drained.
    private Queue<BusEvent> pendingQueue = new ArrayDeque<>();

    EventBus(Executor executor) {
        this.executor = executor;
    }

    @Override
    public synchronized <T> void subscribe(Class<T> clazz, Executor executor, BusHandler<? super T> subscriber) {
        Preconditions.checkNotNull(clazz);
        Preconditions.checkNotNull(subscriber);
        Preconditions.checkNotNull(executor);
        // Each event type gets its own concurrent map on first subscribe; the method is
        // synchronized so two callers never both create it.
        if (!subscribers.containsKey(clazz))
            subscribers.put(clazz, new ConcurrentHashMap<>());
        subscribers.get(clazz).put(subscriber, executor);
    }

    private static void invokeSubscriber(Map.Entry<BusHandler, Executor> subscriber, BusEvent event) {
        subscriber.getKey().handle(event);
    }

    // Body of the task handed to a handler's executor.
    public static void dispatch(Map.Entry<BusHandler, Executor> subscriber, BusEvent event) {
        invokeSubscriber(subscriber, event);
    }

    private synchronized Set<Map.Entry<BusHandler, Executor>> getSubscribers(BusEvent event) {
        Map<BusHandler, Executor> handlers = subscribers.get(event.getType());
        return handlers == null ? Collections.emptySet() : handlers.entrySet();
    }

    // Flush event queue added by post() while the bus was not yet ready for processing.
    void drainQueue() {
        // Only the first caller takes the queue; later callers find it null.
        Queue<BusEvent> queue;
        synchronized (this) {
            queue = pendingQueue != null ? pendingQueue : null;
            if (queue != null) {
                pendingQueue = null;
            }
        }
        if (queue != null)
            for (Object event : queue) {
                post((BusEvent) event);
            }
    }

    public void post(BusEvent event) {
        Preconditions.checkNotNull(event);
        synchronized (this) {
            Queue<BusEvent> queue = pendingQueue;
            // While the queue exists, events are only buffered and no handler runs until
            // drainQueue() takes the queue.
            if (queue != null) {
                queue.add(event);
                return;
            }
        }

        Set<Map.Entry<BusHandler, Executor>> subscribers = getSubscribers(event);
        // Each handler runs on the executor it subscribed with; the bus lock is not held while
        // tasks are handed off.
        for (Map.Entry<BusHandler, Executor> subscriber : subscribers)
            subscriber.getValue().execute(() -> dispatch(subscriber, event));
    }
}
