package com.google.firebase.analytics.connector.internal;

import android.os.Bundle;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the analytics connector's internal validators: which origins may log, which
 * event and parameter names are reserved, and the origin tag put on the params.
 */
public final class ConnectorChecks {
    // Origins that only the measurement service itself uses.
    private static final List<String> RESERVED_ORIGINS = Arrays.asList("app", "auto", "am");
    private static final String[] RESERVED_PREFIXES = {"_", "firebase_", "google_", "ga_"};

    private ConnectorChecks() {
    }

    public static boolean isOriginAllowed(String origin) {
        return origin != null && !origin.isEmpty() && !RESERVED_ORIGINS.contains(origin);
    }

    public static boolean isEventAllowed(String name, Bundle params) {
        if (isReserved(name)) {
            return false;
        }
        for (String key : params.keySet()) {
            if (isReserved(key)) {
                return false;
            }
        }
        return true;
    }

    // Only messaging may report a campaign.
    public static boolean isEventAllowedForOrigin(String origin, String name, Bundle params) {
        return !"campaign_details".equals(name) || "fcm".equals(origin);
    }

    // Tags the params with the origin that logged them.
    public static void tagOrigin(String origin, String name, Bundle params) {
        params.putString("_o", origin);
    }

    private static boolean isReserved(String name) {
        if (name == null || name.isEmpty()) {
            return true;
        }
        for (String prefix : RESERVED_PREFIXES) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
