/*
 * Resolves one activity class, drives it through Robolectric's full setup and then works on its
 * decor view. The screenshot and text collection helpers are static, so they can be used on any
 * view, not only on the launched window. The looper is idled before drawing so that layout and
 * posted work have run and the view has its final size.
 */
package com.brinolio;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command: runs the app in its host, Robolectric. It builds the manifest's launcher
 * activity, or the one named by -Dactivity=..., lets the main looper settle, writes a PNG of the
 * window to target/screenshots/run-app.png and prints the visible texts of the view tree.
 * Surefire's default includes skip it: mvn -q test -Dtest=RunApp [-Dactivity=class]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp
{
    @Test
    public void run() throws Exception
    {
        // An empty value selects the launcher activity declared in the manifest.
        String name = System.getProperty("activity", "");
        Intent launch = name.isEmpty()
                ? RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.brinolio")
                : new Intent().setClassName("com.brinolio", name);
        // asSubclass throws ClassCastException when the named class is not an Activity.
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and makes the activity visible, so the
        // decor view is attached and measured.
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        File png = screenshot(root, "run-app");
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("Started " + cls.getName() + " in " + RuntimeEnvironment.getApplication().getClass().getName());
        System.out.println("Screenshot: " + png);
        System.out.println("Visible texts: " + texts);
    }

    static File screenshot(View view, String name) throws Exception
    {
        // createBitmap rejects a zero width or height, so a view that was never laid out (0 by 0)
        // is drawn into a 1 by 1 bitmap instead.
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bmp));
        // The path is relative to the process's working directory; mkdirs also creates missing
        // parents, and its result is not checked.
        File dir = new File("target/screenshots");
        dir.mkdirs();
        File png = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(png))
        {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }

    static void collectTexts(View v, List<String> out)
    {
        // isShown also checks the ancestors; a hidden or fully clipped view prunes its whole
        // subtree, so none of its texts are listed.
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect()))
        {
            return;
        }
        // Buttons and other TextView subclasses are included; empty texts are skipped, and the
        // brackets mark where each text begins and ends, including spaces.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
        {
            out.add("[" + ((TextView) v).getText() + "]");
        }
        // Parents are listed before their children, in child order, so the texts appear in
        // view-tree order.
        if (v instanceof ViewGroup)
        {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++)
            {
                collectTexts(g.getChildAt(i), out);
            }
        }
    }
}
