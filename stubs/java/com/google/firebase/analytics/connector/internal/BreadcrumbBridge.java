package com.google.firebase.analytics.connector.internal;

import android.os.Bundle;

import app.analytics.AnalyticsConnector;
import measurement.MeasurementApi;

/**
 * Stand-in for the connector's crash-reporting listener bridge: every logged event is handed
 * to the handler as a breadcrumb (id 2) with its name, params and time.
 */
public final class BreadcrumbBridge {
    public BreadcrumbBridge(MeasurementApi api, AnalyticsConnector.EventHandler handler) {
        api.registerOnMeasurementEventListener((origin, name, params, timestampMillis) -> {
            Bundle extras = new Bundle();
            extras.putString("name", name);
            extras.putBundle("params", params);
            extras.putLong("timestampInMillis", timestampMillis);
            handler.onMessageTriggered(2, extras);
        });
    }
}
