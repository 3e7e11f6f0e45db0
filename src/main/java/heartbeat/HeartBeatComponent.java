package heartbeat;

import com.google.firebase.components.Component;
import com.google.firebase.heartbeatinfo.HeartBeatConsumer;

public class HeartBeatComponent {
    public static Component<?> getComponent() {
        // Registers one anonymous HeartBeatConsumer instance under the HeartBeatConsumer.class
        // key.
        return Component.<HeartBeatConsumer>intoSet(new HeartBeatConsumer() {}, HeartBeatConsumer.class);
    }

}
