/*
 * Sends a debug message to the Android log under the tag "TPLog".
 */
package com.brinolio;

import android.util.Log;

public abstract class DebugLog {
    public static void log(String msg) {
        Log.d("TPLog", msg);
    }
}
