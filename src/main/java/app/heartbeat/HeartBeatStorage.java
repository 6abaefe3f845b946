/*
 * Stores, per user agent, the set of UTC days on which it recorded a heartbeat, in a private
 * SharedPreferences file named after the persistence key. update adds one day to an agent's set,
 * getRecords reads every agent back with its days sorted, and cleanUp empties the file; all three
 * synchronize on the instance, so update's read-then-write is not interleaved with them.
 */
package app.heartbeat;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Keeps the heartbeats in SharedPreferences: per user agent, the set of days it was seen on.
 */
class HeartBeatStorage {
    private final SharedPreferences preferences;

    HeartBeatStorage(Context context, String persistenceKey) {
        preferences = context.getSharedPreferences("heartbeats." + persistenceKey, Context.MODE_PRIVATE);
    }

    synchronized void update(long millis, String userAgent) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Copied into a new HashSet because the set returned by getStringSet must not be modified;
        // adding a day already present leaves a single entry.
        Set<String> dates = new HashSet<>(preferences.getStringSet(userAgent, Collections.emptySet()));
        dates.add(format.format(new Date(millis)));
        preferences.edit().putStringSet(userAgent, dates).apply();
    }

    synchronized List<HeartBeatRecord> getRecords() {
        List<HeartBeatRecord> records = new ArrayList<>();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            List<String> dates = new ArrayList<>((Set<String>) entry.getValue());
            // yyyy-MM-dd strings sort as text in date order.
            Collections.sort(dates);
            records.add(new HeartBeatRecord(entry.getKey(), dates));
        }
        return records;
    }

    synchronized void cleanUp() {
        preferences.edit().clear().apply();
    }
}
