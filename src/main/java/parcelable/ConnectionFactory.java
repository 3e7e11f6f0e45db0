/*
 * Client builder that the Google Play services API framework calls to create this Api's client;
 * buildClient returns a new PhenotypeClient bound to the given Looper, client settings and
 * connection callbacks.
 */
package parcelable;

import android.content.Context;
import android.os.Looper;

import app.phenotype.PhenotypeClient;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;

final class ConnectionFactory extends Api.AbstractClientBuilder {
    @Override
    public final Api.Client buildClient(Context context, Looper looper,
            ClientSettings clientSettings, Object options,
            GoogleApiClient.ConnectionCallbacks callbacks,
            GoogleApiClient.OnConnectionFailedListener failedListener) {
        // The options argument is dropped. Every call builds a new PhenotypeClient from the remaining
        // arguments.
        return new PhenotypeClient(context, looper, clientSettings, callbacks, failedListener);
    }
}
