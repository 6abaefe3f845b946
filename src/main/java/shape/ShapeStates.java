package shape;

import com.google.android.material.ripple.RippleUtils;

public final class ShapeStates {
    private ShapeStates() {
    }

    /**
     * True when the state set is enabled and pressed, focused or hovered.
     */
    public static boolean isStateful(int[] states) {
        return RippleUtils.shouldDrawRippleCompat(states);
    }
}
