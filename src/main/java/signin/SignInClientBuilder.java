package signin;

import android.content.Context;
import android.os.Looper;

final class SignInClientBuilder extends com.google.android.gms.common.api.a_2.a_3 {
    @Override
    public final com.google.android.gms.common.api.a_2.f_2 a(
            Context context,
            Looper looper,
            common.ClientSettings clientSettings,
            Object options,
            com.google.android.gms.common.api.c_2.a_2 connectedCallbacks,
            com.google.android.gms.common.api.c_2.b_2 connectionFailedListener) {
        // Throws ClassCastException when options is another type. A null passes the cast.
        SignInOptions signInOptions = (SignInOptions) options;
        return new com.google.android.gms.signin.internal.a_2(
                context,
                looper,
                true,
                clientSettings,
                com.google.android.gms.signin.internal.a_2.l0(clientSettings),
                connectedCallbacks,
                connectionFailedListener
        );
    }
}
