package app.heartbeat;

import com.google.android.gms.tasks.Task;

/**
 * Records one heartbeat for the current user agent.
 */
public interface HeartBeatRecorder {
    Task<Void> recordHeartBeat();
}
