/*
 * Lets service clients choose only their request extras. Both constructors pass everything to
 * GmsClient unchanged, and GmsClient reads the extras through the final
 * getGetServiceRequestExtraArgs, which returns whatever getServiceRequestExtras gives.
 */
package app.client;

import android.content.Context;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;

/**
 * A client bound to a Google Play services service; subclasses name the service and wrap its
 * binder.
 */
public abstract class ServiceClient extends GmsClient<IInterface> {
    protected ServiceClient(Context context, Looper looper, int serviceId, ClientSettings settings,
            GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener failedListener) {
        super(context, looper, serviceId, settings, callbacks, failedListener);
    }

    /**
     * Same as the constructor above, but it takes the internal ConnectionCallbacks and
     * OnConnectionFailedListener types instead of the GoogleApiClient ones.
     */
    protected ServiceClient(Context context, Looper looper, int serviceId, ClientSettings settings,
            ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
        super(context, looper, serviceId, settings, callbacks, failedListener);
    }

    /** The extras sent with the request for the service. */
    protected Bundle getServiceRequestExtras() {
        return new Bundle();
    }

    /**
     * Final, so subclasses can change the extras only by overriding getServiceRequestExtras; by
     * default each call gets a new, empty Bundle.
     */
    @Override
    protected final Bundle getGetServiceRequestExtraArgs() {
        return getServiceRequestExtras();
    }
}
