/*
 * Application class that publishes itself through getInstance in onCreate and serves app-wide
 * helpers. It lazily creates the shared preferences, an image cache that the memory callbacks
 * shrink or drop, cached DecimalFormat objects for display units, and directories for sound,
 * beat-error, picture and PDF files. Sound files live in a regular directory or in a separate pro
 * directory, and the preferred one is the pro directory once it exists. Static helpers build a
 * microphone AudioRecord with retries, resolve a currency with fallbacks and record exceptions to
 * Crashlytics. The lazy getters hold no locks.
 */
package com.brinolio;

import android.app.Application;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;

import app.photo.ImageCache;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Currency;
import java.util.Locale;

public final class  TPApp extends Application
{
    /**
     * Set in onCreate; it is null until the application has been created.
     */
    private static TPApp instance;
    /**
     * Despite the annotations, prefs and cache start null and are created on first use; the memory
     * callbacks can null the cache again, so read it through getCache.
     */
    @NonNull private SharedPreferences prefs;
    @NonNull private ImageCache cache;

    /**
     * Each format is built on first request and then reused, so all callers share one instance per
     * unit.
     */
    private DecimalFormat secondsFormat;
    private DecimalFormat msFormat;
    private DecimalFormat degreeFormat;
    private DecimalFormat bphFormat;
    private DecimalFormat angleFormat;
    private DecimalFormat currencyFormat;
    private DecimalFormat ratioFormat;

    public static int getSdkVersion()
    {
        return Build.VERSION.SDK_INT;
    }
    private void configure()
    {
    }

    /**
     * Creates an audio record, retrying a few times if it cannot be initialised
     *
     * @return the audio record or null if it could not be initialised
     */
    public static AudioRecord createRecorder()
    {
        // Ten times the platform minimum, but at least 32768 bytes; if getMinBufferSize returns a
        // negative error code, max falls back to 32768.
        int bufferSize = Math.max(32768, AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) * 10);

        AudioRecord audio = null;
        // Starting at -1 allows up to four attempts: the checks after failures raise tries to 0,
        // 1, 2 and then 3, which ends the loop.
        int tries = -1;
        do
        {
            audio = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            if (audio.getState() != AudioRecord.STATE_INITIALIZED)
            {
                // A record that failed to initialise still holds native resources, so it is
                // released before the 50 ms pause and the next attempt.
                audio.release();
                audio = null;
                try
                {
                    Thread.sleep(50);
                }
                catch (InterruptedException e)
                {
                }
            }
        }
        while (audio == null && ++tries < 3);
        // Null when every attempt failed.
        return audio;
    }

    public static Currency getCurrency(String iso3CurrencySymbol)
    {
        Currency currency = null;
        // A null or unknown code falls back to the default locale's currency, and if that locale's
        // country is unsupported, to the US locale's currency.
        if (iso3CurrencySymbol != null)
        {
            try
            {
                currency = Currency.getInstance(iso3CurrencySymbol);
            }
            catch (IllegalArgumentException e)
            {
            }
        }
        if (currency == null)
        {
            try
            {
                currency = Currency.getInstance(Locale.getDefault());
            }
            catch (IllegalArgumentException e)
            {
                currency = Currency.getInstance(Locale.US);
            }
        }
        return currency;
    }


    /**
     * Returns the directory in which to look for soundfiles
     *
     * @return the soundfile directory
     */
    @NonNull
    private File getSoundDir()
    {
        File dir = new File(getFilesDir(), "soundfiles");
        // Created on demand, unlike the pro directory, which only ensureProSoundDir creates.
        if (!dir.exists())
            dir.mkdir();
        return dir;
    }
    @NonNull
    private File getProSoundDir()
    {
        File dir = new File(getFilesDir(), "soundfiles_pro");
        return dir;
    }

    public static TPApp getInstance()
    {
        return instance;
    }
    /**
     * Logs an exception to Crashlytics.
     *
     * @param e the exception to log
     */
    public static void logException(@NonNull Throwable e)
    {
        FirebaseCrashlytics.getInstance().recordException(e);
    }

    public void deleteSoundFile(String sf)
    {
        // The same name is removed from both the regular and the pro directory.
        File f = new File(getSoundDir(), sf), f2 = new File(getProSoundDir(), sf);
        if (f.exists())
            f.delete();
        if (f2.exists())
            f2.delete();
    }
    public void clearSoundFiles()
    {
        // Only the regular sound directory is emptied; the pro directory keeps its files.
        File[] files = getSoundDir().listFiles();
        for (File file : files)
            file.delete();
    }
    public void ensureProSoundDir()
    {
        File dir = getProSoundDir();
        if (!dir.exists())
            dir.mkdir();
    }

    public DecimalFormat getDegreeFormat()
    {
        if (degreeFormat == null)
        {
            degreeFormat = new DecimalFormat("0°");
        }
        return degreeFormat;
    }
    @NonNull
    public File getBeatErrorDir()
    {
        return getDir("beat_error_files", MODE_PRIVATE);
    }

    public DecimalFormat getSecondsFormat()
    {
        if (secondsFormat == null)
        {
            // One optional decimal: 3.27 formats as "3.3 s/d" and 3.0 as "3 s/d".
            secondsFormat = new DecimalFormat("0.# s/d");
        }
        return secondsFormat;
    }

    public DecimalFormat getCurrencyFormat(Currency currency)
    {
        Currency curr = null;
        if (currencyFormat == null)
        {
            currencyFormat = new DecimalFormat("¤ #0");
            currencyFormat.setDecimalSeparatorAlwaysShown(false);
        }
        else
        {
            curr = currencyFormat.getCurrency();
        }

        // currency must be non-null. The one format is shared, so it is reconfigured only when the
        // requested currency differs from the one it holds: a first EUR call sets it, a second EUR
        // call returns it unchanged, and a later USD call switches it for every caller holding it.
        if (!currency.equals(curr))
        {
            currencyFormat.setCurrency(currency);
            currencyFormat.setMaximumFractionDigits(0);
            currencyFormat.setMinimumFractionDigits(0);
        }
        return currencyFormat;
    }

    /**
     * Returns the app's directory in the external documents folder
     *
     * @return the documents directory
     */
    @NonNull
    public File getBrinolioDir()
    {
        File dir = new File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "Brinolio");
        //noinspection ResultOfMethodCallIgnored
        if (!dir.exists())
            dir.mkdir();
        return dir;
    }

    /**
     * Gets a format for displaying beats per hour
     *
     * @return the format
     */
    public DecimalFormat getBphFormat()
    {
        if (bphFormat == null)
            bphFormat = new DecimalFormat("0 bph");

        return bphFormat;
    }

    /**
     * Gets a format for a rotation angle display
     *
     * @return the format
     */
    public DecimalFormat getAngleFormat()
    {
        if (angleFormat == null)
            angleFormat = new DecimalFormat("00.0°");

        return angleFormat;
    }

    @NonNull
    public ImageCache getCache()
    {
        if (cache == null)
            cache = new ImageCache();
        return cache;
    }


    public File getPicturesDir()
    {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Brinolio");
    }

    public void onCreate()
    {
        super.onCreate();
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        // Assigned before ClockDatabase.init and configure, so code reached from them can already
        // call getInstance.
        instance = this;
        ClockDatabase.init(this);
        configure();
    }

    public void onLowMemory()
    {
        super.onLowMemory();
        // Dropping the reference lets the whole cache be collected; getCache builds an empty one
        // on the next request.
        if (cache != null)
            cache = null;
    }

    public void onTrimMemory(int i)
    {
        super.onTrimMemory(i);
        if (cache != null)
        {
            // Levels are checked from the highest down: MODERATE and above drop the cache, levels
            // from RUNNING_CRITICAL up to below MODERATE (UI_HIDDEN, for example) keep only the
            // smallest entries, RUNNING_LOW removes large entries, and lower levels change
            // nothing.
            if (i >= TRIM_MEMORY_MODERATE)
            {
                cache = null;
            }
            else if (i >= TRIM_MEMORY_RUNNING_CRITICAL)
            {
                cache.removeAllButSmallest();
                cache.trimToSize();
            }
            else if (i >= TRIM_MEMORY_RUNNING_LOW)
            {
                cache.removeLargeEntries();
                cache.trimToSize();
            }
        }
    }

    @NonNull
    public File getPictureFile(long id)
    {
        // The file is named by the decimal id, so 42 gives a file called "42" in the pictures
        // directory.
        return new File(getPicturesDir(), Long.toString(id));
    }

    @NonNull
    public File getPdfDir()
    {
        // Kept under the cache directory, which the system may clear when space runs low.
        File dir = new File(getCacheDir(), "pdf");
        if (!dir.exists())
            dir.mkdir();
        return dir;
    }

    @NonNull
    public SharedPreferences getPrefs()
    {
        if (prefs == null)
        {
            // TPBackup backs up this same preferences file.
            prefs = getSharedPreferences("com.brinolio.prefs", MODE_PRIVATE);
        }
        return prefs;
    }

    /**
     * Gets a format for displaying millisecond values
     *
     * @return the format
     */
    public DecimalFormat getMsFormat()
    {
        if (msFormat == null)
            msFormat = new DecimalFormat("0.# ms");

        return msFormat;
    }

    public File getPreferredSoundDir()
    {
        File dir = getProSoundDir();
        // The pro directory is chosen once it exists; otherwise the regular one is returned,
        // created if missing.
        if (!dir.exists())
            dir = getSoundDir();
        return dir;
    }

    /**
     * Gets a format for displaying a ratio
     *
     * @return the format
     */
    public DecimalFormat getRatioFormat()
    {
        if (ratioFormat == null)
            ratioFormat = new DecimalFormat("0.## x");

        return ratioFormat;
    }


    public void deleteBeatErrorFile(String sf)
    {
        File f = new File(getBeatErrorDir(), sf);
        if (f.exists())
            f.delete();
    }
}
