/*
 * Wraps a context in the Material overlay named by materialThemeOverlay, resolved from the view
 * attributes and the default style. The view's own theme attribute is then applied on top of the
 * overlay. The base context comes back unchanged when there is no overlay or it already carries
 * that overlay.
 */
package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

public abstract class ThemeOverlays {

	private static final int[] themeAttrs = { android.R.attr.theme, R.attr.theme };

	private static final int[] overlayAttrs = { R.attr.materialThemeOverlay };

	private static int resolveOverlayStyle(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, themeAttrs);
		int themeResId = a.getResourceId(0, 0);
		int overlayResId = a.getResourceId(1, 0);
		a.recycle();

		// android:theme wins over the app theme attribute; 0 if neither is set.
		return themeResId == 0 ? overlayResId : themeResId;
	}

	private static int resolveStyleResource(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		TypedArray a = context.obtainStyledAttributes(attrs, overlayAttrs, defStyleAttr, defStyleRes);
		int resId = a.getResourceId(0, 0);
		a.recycle();

		return resId;
	}

	public static Context wrapContext(Context base, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		final int overlayThemeRes = resolveStyleResource(base, attrs, defStyleAttr, defStyleRes);
		final boolean alreadyOverlaid = base instanceof ContextThemeWrapper
				&& ((ContextThemeWrapper) base).getThemeResId() == overlayThemeRes;
		if (overlayThemeRes != 0 && !alreadyOverlaid) {
			Context ovlCtx = new ContextThemeWrapper(base, overlayThemeRes);

			int themeRes = resolveOverlayStyle(base, attrs);
			if (themeRes != 0) {
				// Applied with force, so the view's theme overrides values that the overlay also
				// sets.
				ovlCtx.getTheme().applyStyle(themeRes, true);
			}
			return ovlCtx;
		} else {
			return base;
		}
	}

}
