package app.heartbeat;

import tasks.AsyncResult;

public interface HeartBeatInfo {

    /**
     * Completes with the encoded heartbeat payload, or with "" when the context is not ready.
     */
    AsyncResult getHeartBeatsHeader();
}
