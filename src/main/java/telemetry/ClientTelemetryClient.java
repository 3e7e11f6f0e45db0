/*
 * Binder-level client for the telemetry service. It fills in hooks declared by its ServiceClient
 * base: the start action and interface descriptor, the options as request extras, a minimum
 * version and the feature list. It also wraps the bound IBinder in a ClientTelemetryServiceProxy,
 * which TelemetryCallback gets through getService.
 */
package telemetry;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import app.client.ServiceClient;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;

import features.TelemetryFeatures;

import service.TelemetryOptions;

public final class ClientTelemetryClient extends ServiceClient {

    private final TelemetryOptions options;

    public ClientTelemetryClient(Context context,
                                 Looper looper,
                                 ClientSettings clientSettings,
                                 TelemetryOptions options,
                                 ConnectionCallbacks connectionCallbacks,
                                 OnConnectionFailedListener failedListener) {
        // The options are kept for getServiceRequestExtras.
        super(context, looper, 270, clientSettings, connectionCallbacks, failedListener);
        this.options = options;
    }

    @Override
    protected final Bundle getServiceRequestExtras() {
        // The options travel to the service as a Bundle of extras on the service request.
        return options.toBundle();
    }

    @Override
    protected final String getServiceDescriptor() {
        // This string must be identical to the one passed to queryLocalInterface in
        // createServiceInterface.
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    protected final String getStartServiceAction() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    public final boolean usesClientTelemetry() {
        return true;
    }

    @Override
    public final int getMinApkVersion() {
        return 203400000;
    }

    @Override
    protected final IInterface createServiceInterface(IBinder binder) {
        // A null binder leaves nothing to wrap, so no interface is returned.
        if (binder == null) {
            return null;
        }
        // When the binder belongs to this process and already is a proxy, it is reused; otherwise
        // queryLocalInterface yields null or another type, and the binder is wrapped in a new
        // ClientTelemetryServiceProxy.
        IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
        return localInterface instanceof ClientTelemetryServiceProxy ? (ClientTelemetryServiceProxy) localInterface : new ClientTelemetryServiceProxy(binder);
    }

    @Override
    public final Feature[] getApiFeatures() {
        return TelemetryFeatures.ALL;
    }

}
