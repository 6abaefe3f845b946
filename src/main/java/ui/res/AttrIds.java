/*
 * Holds the R.attr.MaterialTheme resource id in one static constant.
 */
package ui.res;

import com.brinolio.R;

public abstract class AttrIds {
    public final static int attrResId = R.attr.MaterialTheme;
}
