/*
 * Builds a ClientTelemetryClient through TelemetryClientFactory and has it wrap a local Binder as
 * its service interface. It then checks that sendTelemetry makes one one-way first call carrying
 * the service's interface token and a TelemetryData.
 */
package telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.TelemetryData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import service.TelemetryOptions;

@RunWith(RobolectricTestRunner.class)
public class ClientTelemetryClientTest {
    /** The service's side: keeps the code, the flags and the data of the last call. */
    private static final class Service extends Binder {
        int code;
        int flags;
        TelemetryData data;

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // Throws SecurityException if the proxy wrote another interface token, so the test
            // checks the descriptor too.
            data.enforceInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
            this.code = code;
            this.flags = flags;
            // A nonzero int marks a TelemetryData that follows; zero stands for null.
            this.data = data.readInt() != 0 ? TelemetryData.CREATOR.createFromParcel(data) : null;
            return true;
        }
    }

    @Test
    public void telemetryGoesOneWayToTheServiceBinder() throws RemoteException {
        Context context = RuntimeEnvironment.getApplication();
        // The callbacks do nothing; the test only uses createServiceInterface and never connects.
        ClientTelemetryClient client = new TelemetryClientFactory().buildClient(context, Looper.getMainLooper(),
                ClientSettings.createDefault(context), new TelemetryOptions("api"), new ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                    }
                }, result -> { });
        Service service = new Service();
        // A Binder in this process runs onTransact inside transact, so its fields are set by the
        // time sendTelemetry returns.
        IBinder binder = service;

        ClientTelemetryServiceProxy proxy = (ClientTelemetryServiceProxy) client.createServiceInterface(binder);
        proxy.sendTelemetry(new TelemetryData(3, null));

        assertEquals(IBinder.FIRST_CALL_TRANSACTION, service.code);
        // FLAG_ONEWAY means the caller does not wait for a reply.
        assertEquals(IBinder.FLAG_ONEWAY, service.flags);
        assertNotNull(service.data);
    }
}
