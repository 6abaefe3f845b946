/*
 * Records one heartbeat through a HeartBeatController wired to Robolectric's application context,
 * a storage under key "key", a fixed user agent and a direct executor, then reads the header
 * twice. decode undoes the header's URL-safe Base64 and gzip layers so its JSON can be compared as
 * text.
 */
package app.heartbeat;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import platform.UserAgentSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HeartBeatTest {

    private static String decode(Object header) throws Exception {
        byte[] zipped = Base64.getUrlDecoder().decode((String) header);
        return new String(new GZIPInputStream(new ByteArrayInputStream(zipped)).readAllBytes(), "UTF-8");
    }

    @Test
    public void recordedHeartBeatComesBackAsGzippedBase64Header() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        UserAgentSource agent = () -> "ua/1";
        HeartBeatController controller = new HeartBeatController(() -> new HeartBeatStorage(context, "key"),
                Collections.singleton(new UserAgentPublisher() { }), Runnable::run, () -> agent, context);

        assertTrue(controller.recordHeartBeat().isSuccessful());
        // The stored date is the current UTC day, so the expected text is built the same way when
        // the test runs.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The slash in the agent comes back escaped as \/ in the JSON.
        assertEquals("{\"heartbeats\":[{\"agent\":\"ua\\/1\",\"dates\":[\"" + day.format(new Date()) + "\"]}],\"version\":\"2\"}",
                decode(controller.getHeartBeatsHeader().getResult()));
        // The header empties the storage.
        assertEquals("{\"heartbeats\":[],\"version\":\"2\"}", decode(controller.getHeartBeatsHeader().getResult()));
    }
}
