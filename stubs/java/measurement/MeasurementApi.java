package measurement;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the analytics measurement service (no analytics backend can be had here).
 * It logs each event to logcat and hands it to the registered listeners, and drops events
 * while collection is switched off.
 */
public class MeasurementApi {
    public interface EventListener {
        void onEvent(String origin, String name, Bundle params, long timestampMillis);
    }

    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean enabled;

    private MeasurementApi(boolean enabled) {
        this.enabled = enabled;
    }

    public static MeasurementApi getInstance(Context context, String origin, String appId, String gmpAppId, Bundle options) {
        return new MeasurementApi(options == null || options.getBoolean("dataCollectionDefaultEnabled", true));
    }

    public void logEvent(String origin, String name, Bundle params) {
        if (!enabled) {
            return;
        }
        Log.i("Measurement", origin + ": " + name + " " + params);
        for (EventListener listener : listeners) {
            listener.onEvent(origin, name, params, System.currentTimeMillis());
        }
    }

    public void setMeasurementEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void registerOnMeasurementEventListener(EventListener listener) {
        listeners.add(listener);
    }
}
