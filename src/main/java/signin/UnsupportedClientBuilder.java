package signin;

import android.content.Context;
import android.os.Looper;

import androidx.appcompat.app.v_2;

/**
 * Never builds a client. Selecting this builder makes the build call fail every time.
 */
final class UnsupportedClientBuilder extends com.google.android.gms.common.api.a_2.a_3 {
    @Override
    public final com.google.android.gms.common.api.a_2.f_2 a(
            Context context,
            Looper looper,
            common.ClientSettings clientSettings,
            Object options,
            com.google.android.gms.common.api.c_2.a_2 connectedCallbacks,
            com.google.android.gms.common.api.c_2.b_2 connectionFailedListener) {
        v_2.a(options);
        int ignored = com.google.android.gms.signin.internal.a_2.M;
        // Always fails with a NullPointerException
        throw null;
    }
}
