package compat;

import android.content.Context;

import androidx.core.os.UserManagerCompat;

public final class ContextState {
    private ContextState() {
    }

    /**
     * True once the user is unlocked, so credential-protected storage can be read.
     */
    public static boolean isReady(Context context) {
        return UserManagerCompat.isUserUnlocked(context);
    }
}
