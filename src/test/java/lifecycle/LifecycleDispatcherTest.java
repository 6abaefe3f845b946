/*
 * Checks that a callback added to LifecycleFragment after its host activity has moved on is given,
 * in order, the lifecycle calls it missed, and then keeps receiving later ones. Each recorder
 * appends the name of every callback method it receives to its own list. After each callback is
 * added, the main looper is idled before any assertion, so deliveries made through it have run by
 * then.
 */
package lifecycle;

import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.api.internal.LifecycleCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LifecycleDispatcherTest {

    private static LifecycleCallback recorder(List<String> calls) {
        return new LifecycleCallback(null) {
            @Override public void onCreate(Bundle state) { calls.add("create"); }
            @Override public void onStart() { calls.add("start"); }
            @Override public void onResume() { calls.add("resume"); }
            @Override public void onStop() { calls.add("stop"); }
            @Override public void onDestroy() { calls.add("destroy"); }
        };
    }

    @Test
    public void lateCallbackGetsTheCallsItMissed() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        LifecycleFragment fragment = new LifecycleFragment();
        // setup() has already taken the activity to resumed, and commitNow attaches the fragment
        // synchronously, so the fragment is resumed before any callback is added.
        controller.get().getSupportFragmentManager().beginTransaction().add(fragment, "lifecycle").commitNow();

        List<String> resumed = new ArrayList<>();
        fragment.addCallback("resumed", recorder(resumed));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("create", "start", "resume"), resumed);

        controller.pause().stop();
        List<String> stopped = new ArrayList<>();
        fragment.addCallback("stopped", recorder(stopped));
        shadowOf(Looper.getMainLooper()).idle();
        // After pause and stop, the late callback receives create, start, resume and stop with no
        // pause step, because the recorder only logs these five methods; the earlier callback
        // gains only stop.
        assertEquals(Arrays.asList("create", "start", "resume", "stop"), stopped);
        assertEquals(Arrays.asList("create", "start", "resume", "stop"), resumed);
    }
}
