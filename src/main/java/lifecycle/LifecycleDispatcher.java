/*
 * Replays lifecycle events to a callback added after its fragment has moved on, calling each event
 * that the fragment's state number has reached. Above 0 it calls onCreate with the bundle saved
 * under key, then onStart at 2, onResume at 3, onStop at 4 and onDestroy at 5. For example, at
 * state 3 the callback gets onCreate, onStart and onResume.
 */
package lifecycle;

import android.os.Bundle;

import com.google.android.gms.common.api.internal.LifecycleCallback;

final class LifecycleDispatcher implements Runnable {
    final LifecycleFragment fragment;
    final LifecycleCallback callback;
    final String key;

    LifecycleDispatcher(LifecycleFragment _fragment, LifecycleCallback _callback, String _key) {
        this.fragment = _fragment;
        this.callback = _callback;
        this.key = _key;
    }

    public final void run() {
        if (LifecycleFragment.getState(this.fragment) > 0) {
            // Passes null when the fragment has no saved state.
            this.callback.onCreate(LifecycleFragment.getSavedState(this.fragment) != null ? LifecycleFragment.getSavedState(this.fragment).getBundle(this.key) : null);
        }

        if (LifecycleFragment.getState(this.fragment) >= 2) {
            this.callback.onStart();
        }

        if (LifecycleFragment.getState(this.fragment) >= 3) {
            this.callback.onResume();
        }

        if (LifecycleFragment.getState(this.fragment) >= 4) {
            this.callback.onStop();
        }

        if (LifecycleFragment.getState(this.fragment) >= 5) {
            this.callback.onDestroy();
        }

    }
}
