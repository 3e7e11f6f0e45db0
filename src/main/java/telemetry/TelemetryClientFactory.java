/*
 * Factory registered as CLIENT_FACTORY in ClientTelemetryApi's Api. GoogleApi calls buildClient
 * when it needs a client, and the method passes every argument unchanged into a new
 * ClientTelemetryClient.
 */
package telemetry;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;

import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;

import service.TelemetryOptions;

final class TelemetryClientFactory extends Api.AbstractClientBuilder<ClientTelemetryClient, TelemetryOptions> {

    @Override
    public final ClientTelemetryClient buildClient(Context context,
                                                   Looper looper,
                                                   ClientSettings clientSettings,
                                                   TelemetryOptions options,
                                                   ConnectionCallbacks connectionCallbacks,
                                                   OnConnectionFailedListener failedListener) {
        // The options handed over here are what the client later returns from
        // getServiceRequestExtras.
        return new ClientTelemetryClient(context, looper, clientSettings, options, connectionCallbacks, failedListener);
    }

}
