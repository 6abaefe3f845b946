/*
 * Routes analytics events and handler registrations from allowed origins to one MeasurementApi,
 * held by a single shared connector that getInstance creates lazily under double-checked locking.
 * registerEventHandler picks a bridge by origin and stores at most one per origin in a concurrent
 * map. logEvent filters events through ConnectorChecks and tags them before forwarding them to the
 * api.
 */
package app.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.DataCollectionDefaultChange;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.connector.internal.BreadcrumbBridge;
import com.google.firebase.analytics.connector.internal.ConnectorChecks;
import com.google.firebase.analytics.connector.internal.InAppMessagingBridge;

import events.BusSubscriber;
import measurement.MeasurementApi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AnalyticsConnectorImpl implements AnalyticsConnector {
    final MeasurementApi api;
    final Map handlers;
    /**
     * Volatile so the unlocked first check in getInstance sees either null or a fully constructed
     * connector, as double-checked locking requires.
     */
    private static volatile AnalyticsConnector instance;

    @Override
    public Registration registerEventHandler(String origin, final EventHandler eventHandler) {
        Object obj;
        Preconditions.checkNotNull(eventHandler);
        if (!ConnectorChecks.isOriginAllowed(origin)) {
            return null;
        }
        // A second registration for an origin that already has a stored bridge gets null, so each
        // origin keeps its first bridge.
        if (isRegistered(origin)) {
            return null;
        }
        MeasurementApi measurementApi = this.api;
        // Only "fiam" gets an InAppMessagingBridge, and "crash" or "clx" a BreadcrumbBridge; any
        // other allowed origin falls through to null and nothing is stored.
        if ("fiam".equals(origin)) {
            obj = new InAppMessagingBridge(measurementApi, eventHandler);
        } else if (!"crash".equals(origin) && !"clx".equals(origin)) {
            obj = null;
        } else {
            obj = new BreadcrumbBridge(measurementApi, eventHandler);
        }
        if (obj == null) {
            return null;
        }
        this.handlers.put(origin, obj);
        return new Registration() {
        };
    }

    AnalyticsConnectorImpl(MeasurementApi measurementApi) {
        Preconditions.checkNotNull(measurementApi);
        this.api = measurementApi;
        this.handlers = new ConcurrentHashMap();
    }

    public static AnalyticsConnector getInstance(FirebaseApp app, Context context, BusSubscriber subscriber) {
        Preconditions.checkNotNull(app);
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(subscriber);
        Preconditions.checkNotNull(context.getApplicationContext());
        if (instance == null) {
            synchronized (AnalyticsConnectorImpl.class) {
                // Checked again inside the class lock so two threads racing past the outer check
                // create only one connector.
                if (instance == null) {
                    Bundle bundle = new Bundle(1);
                    // Only the default app gets the data-collection subscription and flag; for
                    // other apps the bundle handed to MeasurementApi stays empty.
                    if (app.isDefaultApp()) {
                        // A change of the app's data collection default switches measurement.
                        subscriber.subscribe(DataCollectionDefaultChange.class, Runnable::run, event -> {
                            ((AnalyticsConnectorImpl) instance).api.setMeasurementEnabled(event.getPayload().enabled);
                        });
                        bundle.putBoolean("dataCollectionDefaultEnabled", app.isDataCollectionDefaultEnabled());
                    }
                    instance = new AnalyticsConnectorImpl(MeasurementApi.getInstance(context, null, null, null, bundle));
                }
            }
        }
        return instance;
    }

    private final boolean isRegistered(String origin) {
        // True only for a non-empty origin whose map entry exists and is non-null.
        return (origin.isEmpty() || !this.handlers.containsKey(origin) || this.handlers.get(origin) == null) ? false : true;
    }

    @Override
    public void logEvent(String origin, String name, Bundle params) {
        // A null bundle is replaced so the checks and tagOrigin always receive one.
        if (params == null) {
            params = new Bundle();
        }
        if (!ConnectorChecks.isOriginAllowed(origin)) {
            return;
        }
        if (!ConnectorChecks.isEventAllowed(name, params)) {
            return;
        }
        // Events rejected for this origin are dropped silently; accepted ones are tagged first, so
        // the api gets the tagged bundle.
        if (ConnectorChecks.isEventAllowedForOrigin(origin, name, params)) {
            ConnectorChecks.tagOrigin(origin, name, params);
            this.api.logEvent(origin, name, params);
        }
    }
}
