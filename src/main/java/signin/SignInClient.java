/*
 * Adds result delivery and connect to a client type for the sign-in API.
 */
package signin;

import callbacks.SignInCallbacks;

import com.google.android.gms.common.api.Api;

public interface SignInClient extends Api.Client {
    public abstract void deliverResult(SignInCallbacks resultCallbacks);

    public abstract void connect();
}
