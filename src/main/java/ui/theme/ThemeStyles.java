/*
 * Holds the R.style.Theme_AplhaYachty resource id in one static constant.
 */
package ui.theme;

import com.brinolio.R;

public abstract class ThemeStyles {
    public final static int styleResId = R.style.Theme_AplhaYachty;
}
