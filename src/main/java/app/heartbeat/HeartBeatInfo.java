/*
 * Declares the asynchronous lookup of the encoded heartbeat header.
 */
package app.heartbeat;

import com.google.android.gms.tasks.Task;

public interface HeartBeatInfo {

    Task<String> getHeartBeatsHeader();
}
