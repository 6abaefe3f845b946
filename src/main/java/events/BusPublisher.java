/*
 * Posts an event to the handlers subscribed to its type.
 */
package events;

public interface BusPublisher {
    void post(BusEvent<?> event);
}
