/*
 * Callback that receives each posted event of its subscribed type.
 */
package events;

public interface BusHandler<T> {
    void handle(BusEvent<T> event);
}
