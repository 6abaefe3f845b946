/*
 * Keeps callbacks by key in insertion order and relays each of its own lifecycle calls to all of
 * them, recording the latest stage in state and the creation bundle in savedState. Each callback's
 * saved data lives in its own sub-bundle under its key: onSaveInstanceState writes it and onCreate
 * hands it back. When a callback is added after creation, addCallback posts a LifecycleDispatcher
 * to the main thread. The static getters expose state and savedState to classes of the package.
 */
package lifecycle;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.api.internal.LifecycleCallback;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A headless fragment that forwards its lifecycle to LifecycleCallbacks. A callback added late
 * gets the calls it missed replayed by a LifecycleDispatcher.
 */
public class LifecycleFragment extends Fragment {
    private final Map<String, LifecycleCallback> callbacks = new LinkedHashMap<>();
    // 0 new, 1 created, 2 started, 3 resumed, 4 stopped, 5 destroyed
    private int state;
    private Bundle savedState;

    static int getState(LifecycleFragment fragment) {
        return fragment.state;
    }

    static Bundle getSavedState(LifecycleFragment fragment) {
        return fragment.savedState;
    }

    public void addCallback(String key, LifecycleCallback callback) {
        // A key already present replaces its callback and keeps its place in the iteration order.
        callbacks.put(key, callback);
        if (state > 0) {
            // Posting, rather than calling at once, runs the dispatcher after the current
            // main-thread message has finished.
            new Handler(Looper.getMainLooper()).post(new LifecycleDispatcher(this, callback, key));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        state = 1;
        savedState = savedInstanceState;
        for (Map.Entry<String, LifecycleCallback> entry : callbacks.entrySet()) {
            // Each callback gets only its own sub-bundle, or null on a first creation or when
            // nothing was saved under its key.
            entry.getValue().onCreate(savedInstanceState != null ? savedInstanceState.getBundle(entry.getKey()) : null);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        state = 2;
        for (LifecycleCallback callback : callbacks.values()) {
            callback.onStart();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        state = 3;
        for (LifecycleCallback callback : callbacks.values()) {
            callback.onResume();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        for (Map.Entry<String, LifecycleCallback> entry : callbacks.entrySet()) {
            // A fresh bundle per callback keeps the keys of different callbacks apart.
            Bundle bundle = new Bundle();
            entry.getValue().onSaveInstanceState(bundle);
            outState.putBundle(entry.getKey(), bundle);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        state = 4;
        for (LifecycleCallback callback : callbacks.values()) {
            callback.onStop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        state = 5;
        for (LifecycleCallback callback : callbacks.values()) {
            callback.onDestroy();
        }
    }
}
