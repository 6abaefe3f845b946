/*
 * Key that pairs a qualifier annotation with a service type, so a container can tell a qualified
 * Executor apart from other Executors.
 */
package components;

import java.lang.annotation.Annotation;
import java.util.Objects;

/**
 * A type under a qualifier annotation, such as the background Executor.
 */
public final class QualifiedType {
    private final Class<? extends Annotation> qualifier;
    private final Class<?> type;

    private QualifiedType(Class<? extends Annotation> qualifier, Class<?> type) {
        this.qualifier = qualifier;
        this.type = type;
    }

    public static QualifiedType of(Class<? extends Annotation> qualifier, Class<?> type) {
        return new QualifiedType(qualifier, type);
    }

    @Override
    public boolean equals(Object other) {
        // Both classes are compared by identity, so separate of calls with the same pair give keys
        // that are equal and share a hash code.
        return other instanceof QualifiedType && qualifier == ((QualifiedType) other).qualifier
                && type == ((QualifiedType) other).type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(qualifier, type);
    }
}
