/*
 * Holds the R.dimen.topmenu_img_size resource id in one static constant.
 */
package ui.res;

import com.brinolio.R;

public abstract class DimenIds {
    public final static int dimenResId = R.dimen.topmenu_img_size;
}
