package com.google.android.gms.signin.internal;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import callbacks.SignInCallbacks;
import common.ClientSettings;
import signin.SignInClient;

/**
 * Stand-in for the Play services sign-in client. No sign-in service can be had here, so
 * connecting fails with SERVICE_MISSING and every sign-in result reports it.
 */
public class SignInClientImpl implements SignInClient {
    private final GoogleApiClient.OnConnectionFailedListener connectionFailedListener;

    /**
     * Keeps only the failure listener; the Play services client uses context and looper to reach
     * its service.
     */
    public SignInClientImpl(Context context, Looper looper, boolean requiresSignIn, ClientSettings clientSettings,
            Bundle signInOptions, GoogleApiClient.ConnectionCallbacks connectedCallbacks,
            GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        this.connectionFailedListener = connectionFailedListener;
    }

    public static Bundle createBundleFromClientSettings(ClientSettings clientSettings) {
        Bundle bundle = new Bundle();
        bundle.putString("accountName", clientSettings.getAccountName());
        return bundle;
    }

    @Override
    public void connect() {
        connectionFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
    }

    @Override
    public void deliverResult(SignInCallbacks resultCallbacks) {
        resultCallbacks.onSignInResult(ConnectionResult.SERVICE_MISSING);
    }
}
