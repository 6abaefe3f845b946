package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Stand-in for Firebase Crashlytics (crash reporting service, not available here): the members
 * the app calls, writing to the Android log under the tag "Crashlytics" instead of a server.
 * Never throws.
 */
public final class FirebaseCrashlytics
{
    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics()
    {
    }

    public static FirebaseCrashlytics getInstance()
    {
        return INSTANCE;
    }

    public void recordException(Throwable throwable)
    {
        try
        {
            Log.w(TAG, "non-fatal exception", throwable);
        }
        catch (Throwable ignored)
        {
        }
    }

    public void log(String message)
    {
        try
        {
            Log.i(TAG, String.valueOf(message));
        }
        catch (Throwable ignored)
        {
        }
    }
}
