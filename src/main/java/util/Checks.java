package util;

import java.util.Objects;

public final class Checks {
    private Checks() {
    }

    public static <T> T notNull(T reference) {
        return Objects.requireNonNull(reference);
    }
}
