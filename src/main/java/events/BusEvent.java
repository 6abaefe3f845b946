package events;

/**
 * An event of a given type with its payload; subscribers are chosen by the type.
 */
public class BusEvent<T> {
    private final Class<T> type;
    private final T payload;

    public BusEvent(Class<T> type, T payload) {
        this.type = type;
        this.payload = payload;
    }

    public Class<T> getType() {
        return type;
    }

    public T getPayload() {
        return payload;
    }
}
