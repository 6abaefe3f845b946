package com.google.firebase.analytics.connector.internal;

import android.os.Bundle;

import app.analytics.AnalyticsConnector;
import measurement.MeasurementApi;

/**
 * Stand-in for the connector's in-app messaging listener bridge: each event that another
 * origin logs is handed to the handler as a trigger (id 1) carrying the event name.
 */
public final class InAppMessagingBridge {
    public InAppMessagingBridge(MeasurementApi api, AnalyticsConnector.EventHandler handler) {
        api.registerOnMeasurementEventListener((origin, name, params, timestampMillis) -> {
            if (!"fiam".equals(origin)) {
                Bundle extras = new Bundle();
                extras.putString("events", name);
                handler.onMessageTriggered(1, extras);
            }
        });
    }
}
