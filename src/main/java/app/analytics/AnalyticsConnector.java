package app.analytics;

import android.os.Bundle;

/**
 * Lets other components log analytics events and listen to them, one handler per origin.
 */
public interface AnalyticsConnector {
    Registration registerEventHandler(String origin, EventHandler eventHandler);

    void logEvent(String origin, String name, Bundle params);

    interface EventHandler {
        void onMessageTriggered(int id, Bundle extras);
    }

    /**
     * Returned for an accepted handler.
     */
    interface Registration {
    }
}
