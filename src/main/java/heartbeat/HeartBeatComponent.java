package heartbeat;

import components.ComponentSpec;

public class HeartBeatComponent {
    public static ComponentSpec<?> getComponent() {
        // Registers one anonymous HeartBeatTypeToken instance under the HeartBeatTypeToken.class
        // key.
        return ComponentSpec.<HeartBeatTypeToken>forInstance(new HeartBeatTypeToken() {}, HeartBeatTypeToken.class);
    }

}
