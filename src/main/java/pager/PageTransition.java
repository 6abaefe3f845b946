package pager;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Page change of the main pager: the page that leaves fades out while the next one slides in.
 */
public final class PageTransition implements ViewPager.PageTransformer
{
    @Override
    public void transformPage(View page, float position)
    {
        page.setAlpha(position <= -1f || position >= 1f ? 0f : 1f - Math.abs(position));
    }
}
