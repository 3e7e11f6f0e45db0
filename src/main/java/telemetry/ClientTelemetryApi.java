/*
 * Google Play services client API that sends TelemetryData to a remote telemetry service. The
 * static Api ties a name, CLIENT_FACTORY and CLIENT_KEY together, and GoogleApi uses the factory
 * to build a ClientTelemetryClient for the connection. log wraps each request in a
 * TelemetryCallback, which runs against that client.
 */
package telemetry;

import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.internal.TaskApiCall;

import features.TelemetryFeatures;

import com.google.android.gms.common.internal.TelemetryData;
import service.TelemetryLogger;
import service.TelemetryOptions;

import com.google.android.gms.tasks.Task;

public final class ClientTelemetryApi extends GoogleApi<TelemetryOptions> implements TelemetryLogger {

    /**
     * Key under which GoogleApi finds the ClientTelemetryClient that belongs to this Api.
     */
    private static final Api.ClientKey<ClientTelemetryClient> CLIENT_KEY = new Api.ClientKey<>();

    /**
     * TelemetryClientFactory, which creates the ClientTelemetryClient that TelemetryCallback later
     * receives.
     */
    private static final Api.AbstractClientBuilder<ClientTelemetryClient, TelemetryOptions> CLIENT_FACTORY = new TelemetryClientFactory();

    private static final Api<TelemetryOptions> API = new Api<>(
            "ClientTelemetry.API",
            CLIENT_FACTORY,
            CLIENT_KEY
    );

    public static final int defaultFlag;

    // Assigned here rather than inline so that reading it loads this class
    static {
        defaultFlag = 0;
    }

    public ClientTelemetryApi(Context context, TelemetryOptions options) {
        super(context, API, options, GoogleApi.Settings.DEFAULT_SETTINGS);
    }

    @Override
    public final Task<Void> log(TelemetryData request) {
        // The call needs the CLIENT_TELEMETRY feature. With auto-resolve off, a service that lacks
        // the feature fails the call instead of trying to resolve it.
        TaskApiCall.Builder builder = TaskApiCall.builder();
        builder.setFeatures(TelemetryFeatures.CLIENT_TELEMETRY);
        builder.setAutoResolveMissingFeatures(false);
        builder.run(new TelemetryCallback(request));
        // The returned Task completes when TelemetryCallback sets its result, or fails if the
        // remote call throws.
        return doBestEffortWrite(builder.build());
    }

}
