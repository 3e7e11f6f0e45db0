package heartbeat;

import tasks.ResultTask;

public interface HeartBeatInfo {

    /**
     * Supplies the header through a ResultTask rather than as a plain string.
     */
    ResultTask<String> getHeartBeatHeader();
}
