/*
 * Records heartbeats and builds a compressed header string from them, registered as a component
 * that provides both HeartBeatInfo and HeartBeatRecorder. createComponent declares the
 * dependencies, and its factory builds the controller with storage keyed by the app's persistence
 * key. Recording and reading both run on the injected background executor and lock on the
 * controller, so a storage update and a payload build never interleave. Both skip storage while
 * the device user is locked.
 */
package app.heartbeat;

import android.content.Context;
import android.util.Base64OutputStream;

import annotations.BackgroundExecutor;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import androidx.core.os.UserManagerCompat;

import components.ComponentLookup;
import components.ComponentSpec;
import components.QualifiedType;
import components.Requirement;

import providers.ValueProvider;

import platform.UserAgentSource;

import com.google.android.gms.tasks.Tasks;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HeartBeatController implements HeartBeatInfo, HeartBeatRecorder {
    private final Executor executor;
    private final ValueProvider store;
    private final ValueProvider userAgentProvider;
    /**
     * The UserAgentPublisher components; when this set is empty, recordHeartBeat stores nothing.
     */
    private final Set userAgents;
    private final Context context;

    @Override
    public Task getHeartBeatsHeader() {
        if (!UserManagerCompat.isUserUnlocked(this.context)) {
            // While the user is locked, the header resolves at once to an empty string without
            // touching storage.
            return Tasks.forResult("");
        }
        return Tasks.call(this.executor, () -> {
            return buildHeartBeatPayload();
        });
    }

    private HeartBeatController(Context context, String persistenceKey, Set userAgents, ValueProvider userAgentProvider, Executor executor) {
        // Storage is created inside a provider, so this constructor does not build it.
        this(() -> createStorage(context, persistenceKey), userAgents, executor, userAgentProvider, context);
    }

    HeartBeatController(ValueProvider store, Set userAgents, Executor executor, ValueProvider userAgentProvider, Context context) {
        this.store = store;
        this.userAgents = userAgents;
        this.executor = executor;
        this.userAgentProvider = userAgentProvider;
        this.context = context;
    }

    public static ComponentSpec createComponent() {
        final QualifiedType parametrized = QualifiedType.of(BackgroundExecutor.class, Executor.class);
        Class[] services = {HeartBeatInfo.class, HeartBeatRecorder.class};
        // The factory passes along the same qualified type it declared as required, so create can
        // fetch the background executor.
        return ComponentSpec.builder(HeartBeatController.class, services).add(Requirement.required(Context.class)).add(Requirement.required(FirebaseApp.class)).add(Requirement.setOf(UserAgentPublisher.class)).add(Requirement.providerOf(UserAgentSource.class)).add(Requirement.requiredQualified(parametrized)).factory(component -> {
            return create(parametrized, component);
        }).build();
    }

    private static HeartBeatController create(QualifiedType executorType, ComponentLookup container) {
        return new HeartBeatController((Context) container.get(Context.class), ((FirebaseApp) container.get(FirebaseApp.class)).getPersistenceKey(), container.getSet(UserAgentPublisher.class), container.getProvider(UserAgentSource.class), (Executor) container.getQualified(executorType));
    }

    private static HeartBeatStorage createStorage(Context context, String persistenceKey) {
        return new HeartBeatStorage(context, persistenceKey);
    }

    public Task recordHeartBeat() {
        if (this.userAgents.size() <= 0) {
            return Tasks.forResult(null);
        }
        if (!UserManagerCompat.isUserUnlocked(this.context)) {
            return Tasks.forResult(null);
        }
        return Tasks.call(this.executor, () -> {
            // Inside the lambda, this is the enclosing controller, so an update cannot run during
            // buildHeartBeatPayload.
            synchronized (this) {
                ((HeartBeatStorage) this.store.get()).update(System.currentTimeMillis(), ((UserAgentSource) this.userAgentProvider.get()).getUserAgent());
            }
            return null;
        });
    }

    // Collects the stored heartbeats as JSON, gzips it and encodes it as URL-safe Base64.
    private String buildHeartBeatPayload() throws IOException, JSONException {
        synchronized (this) {
            HeartBeatStorage storage = (HeartBeatStorage) this.store.get();
            // Records are read before cleanUp runs, and the JSON below is built from that list.
            List records = storage.getRecords();
            storage.cleanUp();
            JSONArray array = new JSONArray();
            for (int i = 0; i < records.size(); i++) {
                HeartBeatRecord record = (HeartBeatRecord) records.get(i);
                JSONObject object = new JSONObject();
                object.put("agent", record.getAgent());
                object.put("dates", new JSONArray(record.getDates()));
                array.put(object);
            }
            JSONObject payload = new JSONObject();
            payload.put("heartbeats", array);
            // The resulting shape is {"heartbeats": [{"agent": ..., "dates": [...]}], "version":
            // "2"}.
            payload.put("version", "2");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // Resources close in reverse order, gzip first, so its trailer passes through base64
            // before that stream finishes; output is read only after the block, once both are
            // closed.
            try (Base64OutputStream base64 = new Base64OutputStream(output, 11);
                 OutputStream gzip = new GZIPOutputStream(base64)) {
                gzip.write(payload.toString().getBytes("UTF-8"));
            }
            return output.toString("UTF-8");
        }
    }
}
