package app.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.internal.measurement.t2_2;
import com.google.firebase.FirebaseApp;

import events.EventSubscriber;
import measurement.MeasurementApi;
import util.Checks;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Forwards events to a MeasurementApi and keeps at most one handler per origin; a rejected
 * registration returns null instead of throwing.
 */
public class AnalyticsConnectorImpl implements AnalyticsConnector {
    final MeasurementApi api;
    final Map handlers;
    private static volatile AnalyticsConnector instance;

    @Override
    public Registration registerEventHandler(String origin, final EventHandler eventHandler) {
        Object obj;
        Checks.notNull(eventHandler);
        if (!com.google.firebase.analytics.connector.internal.b_2.f(origin)) {
            return null;
        }
        // A second registration for an origin that already has a handler returns null and keeps
        // the first handler.
        if (isRegistered(origin)) {
            return null;
        }
        MeasurementApi measurementApi = this.api;
        // Only "fiam", "crash" and "clx" get a handler; any other origin is rejected here without
        // being stored.
        if ("fiam".equals(origin)) {
            obj = new com.google.firebase.analytics.connector.internal.d_2(measurementApi, eventHandler);
        } else if (!"crash".equals(origin) && !"clx".equals(origin)) {
            obj = null;
        } else {
            obj = new com.google.firebase.analytics.connector.internal.f_2(measurementApi, eventHandler);
        }
        if (obj == null) {
            return null;
        }
        this.handlers.put(origin, obj);
        return new Registration() {
        };
    }

    AnalyticsConnectorImpl(MeasurementApi measurementApi) {
        Checks.notNull(measurementApi);
        this.api = measurementApi;
        this.handlers = new ConcurrentHashMap();
    }

    public static AnalyticsConnector getInstance(FirebaseApp app, Context context, EventSubscriber subscriber) {
        Checks.notNull(app);
        Checks.notNull(context);
        Checks.notNull(subscriber);
        Checks.notNull(context.getApplicationContext());
        // Double-checked locking: the volatile field makes the instance built inside the lock
        // visible to threads that skip it. Later calls return that instance whatever arguments
        // they pass.
        if (instance == null) {
            synchronized (AnalyticsConnectorImpl.class) {
                if (instance == null) {
                    Bundle bundle = new Bundle(1);
                    if (app.u()) {
                        subscriber.subscribe(com.google.firebase.b_2.class, Runnable::run, event -> {
                            throw null;
                        });
                        bundle.putBoolean("dataCollectionDefaultEnabled", app.t());
                    }
                    instance = new AnalyticsConnectorImpl(t2_2.q(context, null, null, null, bundle).n());
                }
            }
        }
        return instance;
    }

    /**
     * An empty origin never counts as registered.
     */
    private final boolean isRegistered(String origin) {
        return (origin.isEmpty() || !this.handlers.containsKey(origin) || this.handlers.get(origin) == null) ? false : true;
    }

    @Override
    public void logEvent(String origin, String name, Bundle params) {
        // A null params becomes an empty Bundle, so the checks below never receive null.
        if (params == null) {
            params = new Bundle();
        }
        if (!com.google.firebase.analytics.connector.internal.b_2.f(origin)) {
            return;
        }
        if (!com.google.firebase.analytics.connector.internal.b_2.d(name, params)) {
            return;
        }
        // The event reaches api only after all three checks pass; any failure drops it without an
        // error.
        if (com.google.firebase.analytics.connector.internal.b_2.c(origin, name, params)) {
            com.google.firebase.analytics.connector.internal.b_2.b(origin, name, params);
            this.api.logEvent(origin, name, params);
        }
    }
}
