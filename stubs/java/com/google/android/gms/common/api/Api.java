package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Looper;

import common.ClientSettings;

/**
 * Stand-in for the Play services client API (no Play services here): the client and options
 * types and the builder that a sign-in API plugs in.
 */
public final class Api {
    private Api() {
    }

    public interface Client {
    }

    public interface ApiOptions {
    }

    public abstract static class AbstractClientBuilder<T extends Client, O> {
        public abstract T buildClient(Context context, Looper looper, ClientSettings clientSettings, O options,
                GoogleApiClient.ConnectionCallbacks connectedCallbacks,
                GoogleApiClient.OnConnectionFailedListener connectionFailedListener);
    }
}
