/*
 * Holds the optional name of the API whose calls are logged, and writes that name into a bundle
 * the service reads.
 */
package service;

import android.os.Bundle;

import com.google.android.gms.common.api.Api;

/**
 * The options of the telemetry API: the name of the API whose calls are logged, if any.
 */
public final class TelemetryOptions implements Api.ApiOptions.Optional {
    private final String api;

    public TelemetryOptions(String api) {
        this.api = api;
    }

    /** The options as the service reads them from the request extras. */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        // A null name leaves the bundle empty, with no api key.
        if (api != null) {
            bundle.putString("api", api);
        }
        return bundle;
    }
}
