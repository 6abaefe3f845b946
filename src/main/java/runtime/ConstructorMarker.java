package runtime;

/**
 * Tags a synthetic constructor so its signature differs from the plain one; never instantiated.
 */
public final class ConstructorMarker {
    private ConstructorMarker() {
    }
}
