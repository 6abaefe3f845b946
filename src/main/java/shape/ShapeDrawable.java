/*
 * Makes a shape drawable that shows only in state sets accepted by RippleUtils. Setters and bounds
 * changes go to an inner MaterialShapeDrawable held in a ShapeState, which also stores the
 * stateful flag. onStateChange updates both the inner drawable and the flag, and draw consults the
 * flag. The ShapeState doubles as the ConstantState, so newDrawable and mutate each build a new
 * ShapeState around an inner drawable taken from the old one's constant state.
 */
package shape;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.google.android.material.ripple.RippleUtils;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.google.android.material.shape.Shapeable;

/**
 * Wraps a MaterialShapeDrawable and forwards bounds, state, alpha, tint and shape to it. It only draws
 * while the latest state set passes RippleUtils.shouldDrawRippleCompat.
 */
public class ShapeDrawable extends Drawable implements Shapeable {
    @Override
    public ShapeDrawable mutate() {
        // Swaps in a new ShapeState whose inner drawable comes from the old one's constant state,
        // so later setters on this drawable reach that new inner drawable instead of the one the
        // old state held.
        state = new ShapeState(state);
        return this;
    }

    @Override
    public void draw(Canvas canvas) {
        // Nothing is drawn until onStateChange has seen a state set that RippleUtils accepts.
        if (state.stateful) {
            state.shapeDrawable.draw(canvas);
        }
    }

    @Override
    public ConstantState getConstantState() {
        return state;
    }

    @Override
    public int getOpacity() {
        return state.shapeDrawable.getOpacity();
    }

    @Override
    public boolean isStateful() {
        // Always true, so the framework passes state sets to onStateChange, which decides
        // visibility.
        return true;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Keeps the inner drawable's bounds equal to this drawable's, so draw paints it in the
        // same area.
        state.shapeDrawable.setBounds(bounds);
    }

    @Override
    protected boolean onStateChange(int[] states) {
        // Reports a change if the base class, the inner drawable or the visibility flag changed,
        // so the caller knows to redraw; a state set that RippleUtils accepts flips stateful from
        // false to true and makes this return true even when the inner drawable reported no
        // change.
        boolean specialChange = super.onStateChange(states);
        if (state.shapeDrawable.setState(states)) {
            specialChange = true;
        }
        boolean willBeStateful = RippleUtils.shouldDrawRippleCompat(states);
        if (state.stateful != willBeStateful) {
            state.stateful = willBeStateful;
            specialChange = true;
        }
        return specialChange;
    }

    @Override
    public void setAlpha(int alpha) {
        state.shapeDrawable.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        state.shapeDrawable.setColorFilter(colorFilter);
    }

    @Override
    public void setShapeAppearanceModel(ShapeAppearanceModel shapeAppearanceModel) {
        state.shapeDrawable.setShapeAppearanceModel(shapeAppearanceModel);
    }

    @Override
    public ShapeAppearanceModel getShapeAppearanceModel() {
        return state.shapeDrawable.getShapeAppearanceModel();
    }

    @Override
    public void setTint(int color) {
        state.shapeDrawable.setTint(color);
    }

    @Override
    public void setTintList(ColorStateList tintList) {
        state.shapeDrawable.setTintList(tintList);
    }

    @Override
    public void setTintMode(PorterDuff.Mode tintMode) {
        state.shapeDrawable.setTintMode(tintMode);
    }
    /**
     * Replaced by mutate; every delegating method reads it at call time, so they follow the swap.
     */
    private ShapeState state;

    public ShapeDrawable(ShapeAppearanceModel shapeAppearanceModel) {
        this(new ShapeState(new MaterialShapeDrawable(shapeAppearanceModel)));
    }

    /**
     * Used by ShapeState.newDrawable to wrap a state that is already prepared.
     */
    private ShapeDrawable(ShapeState state) {
        this.state = state;
    }

    static final class ShapeState extends ConstantState {

        MaterialShapeDrawable shapeDrawable;

        /**
         * Starts false in the first constructor, so a new drawable draws nothing until it receives
         * an accepted state set.
         */
        boolean stateful;

        public ShapeState(MaterialShapeDrawable shapeDrawable) {
            this.shapeDrawable = shapeDrawable;
            stateful = false;
        }

        public ShapeState(ShapeState orig) {
            // Copies the flag and takes a new inner drawable from the original's constant state
            // instead of reusing its instance.
            shapeDrawable = (MaterialShapeDrawable) orig.shapeDrawable.getConstantState().newDrawable();
            stateful = orig.stateful;
        }

        @Override
        public int getChangingConfigurations() {
            // Reports no configuration dependencies.
            return 0;
        }

        @Override
        public ShapeDrawable newDrawable() {
            // Builds a separate ShapeState first, so drawables made from one constant state do not
            // hold the same inner drawable instance.
            return new ShapeDrawable(new ShapeState(this));
        }
    }

}
