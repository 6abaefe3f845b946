/*
 * Immutable description of a component for a container: the service types it is registered under,
 * the requirements it reads through ComponentLookup, and the factory that creates it. Builder
 * collects these in order, and build wraps its lists as unmodifiable views.
 */
package components;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Declares a component: the services it provides, what it requires and the factory that builds it.
 */
public final class ComponentSpec<T> {
    public final List<Class<? super T>> services;
    public final List<Requirement> requirements;
    public final Factory<T> factory;

    private ComponentSpec(List<Class<? super T>> services, List<Requirement> requirements, Factory<T> factory) {
        this.services = services;
        this.requirements = requirements;
        this.factory = factory;
    }

    @SafeVarargs
    public static <T> Builder<T> builder(Class<T> type, Class<? super T>... services) {
        return new Builder<>(type, services);
    }

    public interface Factory<T> {
        T create(ComponentLookup lookup);
    }

    public static final class Builder<T> {
        private final List<Class<? super T>> services = new ArrayList<>();
        private final List<Requirement> requirements = new ArrayList<>();
        private Factory<T> factory;

        private Builder(Class<T> type, Class<? super T>[] services) {
            // The component's own type comes first, then the extra services in the order given,
            // e.g. builder(Impl.class, Api.class) gives [Impl, Api].
            this.services.add(type);
            this.services.addAll(Arrays.asList(services));
        }

        public Builder<T> add(Requirement requirement) {
            requirements.add(requirement);
            return this;
        }

        public Builder<T> factory(Factory<T> factory) {
            this.factory = factory;
            return this;
        }

        public ComponentSpec<T> build() {
            // The views wrap the builder's own lists and do not copy them; factory is not checked
            // here and may be null.
            return new ComponentSpec<>(Collections.unmodifiableList(services), Collections.unmodifiableList(requirements), factory);
        }
    }
}
