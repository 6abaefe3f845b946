/*
 * Checks the app.inject pieces against small in-memory setups: EventBus delivery, the lazy, set
 * and deferred providers, and the analytics connector built on a FirebaseApp initialised with
 * dummy options under Robolectric. Every executor passed in is Runnable::run, so delivery and
 * callbacks happen synchronously and each assertion can follow its call directly.
 */
package app.inject;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.DataCollectionDefaultChange;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.analytics.AnalyticsConnector;
import app.analytics.AnalyticsConnectorImpl;
import events.BusEvent;
import providers.ValueProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class InjectTest {

    @Test
    public void eventBusQueuesUntilDrainedThenDelivers() {
        EventBus bus = new EventBus(Runnable::run);
        List<Object> seen = new ArrayList<>();
        bus.subscribe(String.class, Runnable::run, event -> seen.add(event.getPayload()));
        bus.post(new BusEvent<>(String.class, "queued"));
        // Until drainQueue, the bus holds posted events, so nothing has reached the subscriber
        // yet.
        assertTrue(seen.isEmpty());
        bus.drainQueue();
        bus.post(new BusEvent<>(String.class, "direct"));
        bus.post(new BusEvent<>(Integer.class, 1));
        // The Integer event has no subscriber, so the list holds only the two strings, the queued
        // one first.
        assertEquals(Arrays.asList("queued", "direct"), seen);
    }

    @Test
    public void providersResolveLazilyAndOnce() {
        int[] calls = {0};
        LazyValue<Object> lazy = new LazyValue<>(() -> {
            calls[0]++;
            // Returning null checks that a null result is kept too: two get calls, but only one
            // supplier call.
            return null;
        });
        assertNull(lazy.get());
        assertNull(lazy.get());
        assertEquals(1, calls[0]);

        Set<ValueProvider<String>> providers = new HashSet<>(Arrays.asList(() -> "a", () -> "b"));
        SetProvider<String> set = SetProvider.fromCollection(providers);
        Set<String> values = set.get();
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), values);
        set.addProvider(() -> "c");
        // The set returned earlier grows as well, so get hands out a live set.
        assertTrue(values.contains("c"));

        DelegateProvider<String> deferred = DelegateProvider.create();
        List<String> ready = new ArrayList<>();
        deferred.whenReady(p -> ready.add(p.get()));
        // Before binding, get gives null and registered handlers wait.
        assertNull(deferred.get());
        assertTrue(ready.isEmpty());
        // Binding runs the waiting handler at once with the new delegate.
        deferred.setDelegate(() -> "bound");
        assertEquals(Arrays.asList("bound"), ready);
        assertEquals("bound", deferred.get());
        try {
            // A second binding must throw IllegalStateException.
            deferred.setDelegate(() -> "again");
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void setProviderTakesAListOfProviders() {
        // Equal values from different providers collapse into one entry of the result set.
        List<ValueProvider<String>> providers = Arrays.asList(() -> "a", () -> "a", () -> "b");
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), SetProvider.fromCollection(providers).get());
    }

    @Test
    public void analyticsLogsToTheRegisteredHandlerUntilCollectionIsOff() {
        Context context = RuntimeEnvironment.getApplication();
        FirebaseApp app = FirebaseApp.initializeApp(context, new FirebaseOptions.Builder()
                .setApplicationId("1:1:android:1").setApiKey("key").setProjectId("brinolio").build());
        EventBus bus = new EventBus(Runnable::run);
        // Draining first makes later posts, such as the data-collection change, arrive at once.
        bus.drainQueue();
        AnalyticsConnector connector = AnalyticsConnectorImpl.getInstance(app, context, bus);

        List<String> triggers = new ArrayList<>();
        assertNotNull(connector.registerEventHandler("fiam", (id, extras) -> triggers.add(extras.getString("events"))));
        // A second handler for the same origin is refused with null, and so is one for "xyz".
        assertNull(connector.registerEventHandler("fiam", (id, extras) -> fail()));
        assertNull(connector.registerEventHandler("xyz", (id, extras) -> fail()));

        connector.logEvent("fcm", "watch_added", null);
        Bundle reserved = new Bundle();
        reserved.putString("_r", "x");
        connector.logEvent("fcm", "watch_added", reserved);
        connector.logEvent("am", "watch_added", null);
        // Only the first fcm event triggers: the one with parameter "_r" and the one from origin
        // "am" do not.
        assertEquals(Arrays.asList("watch_added"), triggers);

        bus.post(new BusEvent<>(DataCollectionDefaultChange.class, new DataCollectionDefaultChange(false)));
        connector.logEvent("fcm", "watch_removed", null);
        // Once collection is off, logged events no longer reach the handler.
        assertEquals(1, triggers.size());
    }
}
