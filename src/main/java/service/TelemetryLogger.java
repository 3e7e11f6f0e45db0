/*
 * Hands telemetry data to the telemetry service and returns a Play services task the caller can
 * watch.
 */
package service;

import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.tasks.Task;

/**
 * Sends client telemetry to the Play services telemetry service.
 */
public interface TelemetryLogger {
    Task<Void> log(TelemetryData data);
}
