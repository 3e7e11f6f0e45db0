/*
 * Declares the single client-telemetry feature, at version 1, and the array of all features the
 * service offers.
 */
package features;

import com.google.android.gms.common.Feature;

/**
 * The features the telemetry service offers.
 */
public final class TelemetryFeatures {
    public static final Feature CLIENT_TELEMETRY = new Feature("CLIENT_TELEMETRY", 1L);
    public static final Feature[] ALL = {CLIENT_TELEMETRY};

    private TelemetryFeatures() {
    }
}
