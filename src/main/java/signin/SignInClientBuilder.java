/*
 * Builds sign-in clients for the API framework from its context, looper, client settings and
 * connection callbacks. The client gets a bundle derived from the same client settings, so
 * settings and bundle always come from one source.
 */
package signin;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.signin.internal.SignInClientImpl;

final class SignInClientBuilder extends Api.AbstractClientBuilder {
    @Override
    public final Api.Client buildClient(
            Context context,
            Looper looper,
            common.ClientSettings clientSettings,
            Object options,
            GoogleApiClient.ConnectionCallbacks connectedCallbacks,
            GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        // The cast throws ClassCastException if options is not a SignInOptions.
        SignInOptions signInOptions = (SignInOptions) options;
        return new SignInClientImpl(
                context,
                looper,
                true,
                clientSettings,
                SignInClientImpl.createBundleFromClientSettings(clientSettings),
                connectedCallbacks,
                connectionFailedListener
        );
    }
}
