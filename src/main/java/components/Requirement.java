package components;

/**
 * What a component needs from the container: one instance, the set of all, or a provider.
 */
public final class Requirement {
    public enum Kind { REQUIRED, SET, PROVIDER }

    public final Object type;
    public final Kind kind;

    private Requirement(Object type, Kind kind) {
        this.type = type;
        this.kind = kind;
    }

    public static Requirement required(Class<?> type) {
        return new Requirement(type, Kind.REQUIRED);
    }

    public static Requirement requiredQualified(QualifiedType type) {
        return new Requirement(type, Kind.REQUIRED);
    }

    public static Requirement setOf(Class<?> type) {
        return new Requirement(type, Kind.SET);
    }

    public static Requirement providerOf(Class<?> type) {
        return new Requirement(type, Kind.PROVIDER);
    }
}
