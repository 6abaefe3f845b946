package ui;

import android.view.View;

/** Opacity of a view, 0 (hidden) to 1 (opaque). */
public final class Alpha
{
    private Alpha()
    {
    }

    public static void set(View view, float alpha)
    {
        view.setAlpha(alpha);
    }

    public static float get(View view)
    {
        return view.getAlpha();
    }
}
