package signin;

import callbacks.SignInCallbacks;

public interface SignInClient extends com.google.android.gms.common.api.a_2.f_2 {
    /**
     * Callbacks are passed on each call, so each delivery can target a different receiver.
     */
    public abstract void deliverResult(SignInCallbacks resultCallbacks);

    public abstract void connect();
}
