/*
 * Checks how PhenotypeClient turns a binder into a service interface under Robolectric. A binder
 * with a local interface attached under the phenotype service descriptor comes back as is. Any
 * other binder is wrapped in a PhenotypeServiceProxy that keeps that binder, and null yields null.
 */
package app.phenotype;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhenotypeClientTest {
    /**
     * Attaches itself under the descriptor string, so a local-interface lookup by that descriptor
     * returns this object rather than needing a proxy.
     */
    private static final class LocalService extends Binder implements PhenotypeService {
        LocalService() {
            attachInterface(this, "com.google.android.gms.phenotype.internal.IPhenotypeService");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    @Test
    public void inProcessServiceIsUsedDirectlyOtherBindersGetAProxy() {
        Context context = RuntimeEnvironment.getApplication();
        // The connection callbacks and the failure listener do nothing, because only
        // createServiceInterface is exercised.
        PhenotypeClient client = new PhenotypeClient(context, Looper.getMainLooper(), ClientSettings.createDefault(context),
                new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(android.os.Bundle bundle) {
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                    }
                }, result -> { });

        LocalService local = new LocalService();
        assertSame(local, client.createServiceInterface(local));
        // A plain Binder has no local interface attached, so the client must wrap it.
        Binder remote = new Binder();
        assertTrue(client.createServiceInterface(remote) instanceof PhenotypeServiceProxy);
        // The proxy must hand back the very binder it wraps.
        assertSame(remote, client.createServiceInterface(remote).asBinder());
        // A missing binder gives no interface rather than an exception.
        assertNull(client.createServiceInterface(null));
    }
}
