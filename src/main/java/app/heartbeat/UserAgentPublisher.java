package app.heartbeat;

/**
 * Marks a component that uses heartbeats; with none registered, no heartbeat is recorded.
 */
public interface UserAgentPublisher {
}
