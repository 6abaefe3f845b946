package app.heartbeat;

import java.util.List;

/**
 * The days (yyyy-MM-dd, UTC) on which one user agent recorded a heartbeat.
 */
public class HeartBeatRecord {
    private final String agent;
    private final List<String> dates;

    HeartBeatRecord(String agent, List<String> dates) {
        this.agent = agent;
        this.dates = dates;
    }

    public String getAgent() {
        return agent;
    }

    public List<String> getDates() {
        return dates;
    }
}
