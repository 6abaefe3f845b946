/*
 * Checks the application singleton under Robolectric with native graphics: its number and currency
 * formats, the currency lookup, the directories it resolves or creates, and how memory-trim
 * callbacks shrink the image cache. Each test fetches TPApp.getInstance() and compares results
 * with literal expected values. The trim test depends on call order, because each trim level acts
 * on the cache state left by the previous call.
 */
package com.brinolio;

import android.content.ComponentCallbacks2;
import android.graphics.Bitmap;
import android.os.Environment;

import app.photo.ImageCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Currency;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TPAppTest
{
    @Test
    public void formats()
    {
        TPApp app = TPApp.getInstance();
        // Rounding cases: 3.27 shows as "3.3 s/d" and 1.26 as "1.3 ms", so these formats keep one
        // decimal, while 12.6 becomes "13°" with none.
        assertEquals("3.3 s/d", app.getSecondsFormat().format(3.27));
        assertEquals("1.3 ms", app.getMsFormat().format(1.26));
        assertEquals("13°", app.getDegreeFormat().format(12.6));
        assertEquals("28800 bph", app.getBphFormat().format(28800.4));
        // The angle format pads to two integer digits, so 5.27 gives "05.3°".
        assertEquals("05.3°", app.getAngleFormat().format(5.27));
        assertEquals("1.24 x", app.getRatioFormat().format(1.237));
        // Both currency formats round 49.99 to a whole "50" and put the symbol or code first,
        // followed by a space.
        assertEquals("CHF 50", app.getCurrencyFormat(Currency.getInstance("CHF")).format(49.99));
        assertEquals("€ 50", app.getCurrencyFormat(Currency.getInstance("EUR")).format(49.99));
    }

    @Test
    public void currencyFallsBackToTheLocale()
    {
        Currency local = Currency.getInstance(Locale.getDefault());
        // Null and an unknown code ("XXX?") both resolve to the currency of Locale.getDefault(),
        // while a valid ISO code such as JPY is used as given.
        assertEquals(local, TPApp.getCurrency(null));
        assertEquals(local, TPApp.getCurrency("XXX?"));
        assertEquals(Currency.getInstance("JPY"), TPApp.getCurrency("JPY"));
    }

    @Test
    public void directories()
    {
        TPApp app = TPApp.getInstance();
        File files = app.getFilesDir();
        // Before ensureProSoundDir, the preferred sound folder is "soundfiles" under the files dir
        // and already exists; after the call it becomes "soundfiles_pro".
        assertEquals(new File(files, "soundfiles"), app.getPreferredSoundDir());
        assertTrue(app.getPreferredSoundDir().isDirectory());
        app.ensureProSoundDir();
        assertEquals(new File(files, "soundfiles_pro"), app.getPreferredSoundDir());
        assertTrue(app.getBeatErrorDir().isDirectory());
        assertEquals("app_beat_error_files", app.getBeatErrorDir().getName());
        assertEquals(new File(app.getCacheDir(), "pdf"), app.getPdfDir());
        assertTrue(app.getPdfDir().isDirectory());
        // These two paths are only compared, not checked for existence; for id 7 the picture path
        // is "Brinolio/7" in the public Pictures folder.
        assertEquals(new File(app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "Brinolio"), app.getBrinolioDir());
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Brinolio/7"), app.getPictureFile(7));
    }

    @Test
    public void trimMemoryDropsCacheEntriesByLevel() throws Exception
    {
        TPApp app = TPApp.getInstance();
        // Writes a 600 x 400 PNG into the cache dir, so loadBitmap has a real file to decode at
        // size indices 0, 1 and 2.
        File file = new File(app.getCacheDir(), "watch.png");
        try (FileOutputStream out = new FileOutputStream(file))
        {
            Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageCache cache = app.getCache();
        Bitmap preview = cache.loadBitmap(file, 0);
        Bitmap thumbnail = cache.loadBitmap(file, 1);
        Bitmap full = cache.loadBitmap(file, 2);
        // A repeat load at the same size returns the same instance, which is how the later
        // assertNotSame checks detect an evicted entry.
        assertSame(full, cache.loadBitmap(file, 2));

        // RUNNING_MODERATE leaves even the largest cached bitmap in place.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE);
        assertSame(full, cache.loadBitmap(file, 2));
        // RUNNING_LOW drops only the largest size.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertNotSame(full, cache.loadBitmap(file, 2));
        assertSame(thumbnail, cache.loadBitmap(file, 1));
        // RUNNING_CRITICAL and above keep only the previews.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertNotSame(thumbnail, cache.loadBitmap(file, 1));
        assertSame(preview, cache.loadBitmap(file, 0));
        // Up to this point, trimming clears entries inside the same ImageCache object; only
        // MODERATE makes getCache return a new one.
        assertSame(cache, app.getCache());
        // MODERATE drops the whole cache.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_MODERATE);
        assertNotSame(cache, app.getCache());
    }
}
