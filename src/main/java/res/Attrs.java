package res;

/**
 * Material's theme attributes: app:theme and app:materialThemeOverlay.
 */
public final class Attrs {
    public static final int theme = com.google.android.material.R.attr.theme;
    public static final int themeOverlay = com.google.android.material.R.attr.materialThemeOverlay;

    private Attrs() {
    }
}
