/*
 * Provides a client builder for the API framework whose buildClient never returns a client; any
 * attempt to build one ends in an exception.
 */
package signin;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

final class UnsupportedClientBuilder extends Api.AbstractClientBuilder {
    @Override
    public final Api.Client buildClient(
            Context context,
            Looper looper,
            common.ClientSettings clientSettings,
            Object options,
            GoogleApiClient.ConnectionCallbacks connectedCallbacks,
            GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        // Always fails with a NullPointerException
        throw null;
    }
}
