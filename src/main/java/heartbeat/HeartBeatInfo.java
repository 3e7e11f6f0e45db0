package heartbeat;

import com.google.android.gms.tasks.Task;

public interface HeartBeatInfo {

    /**
     * Supplies the header through a Task rather than as a plain string.
     */
    Task<String> getHeartBeatHeader();
}
