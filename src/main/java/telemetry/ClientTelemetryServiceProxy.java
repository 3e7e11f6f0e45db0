/*
 * Sends telemetry data over a binder to the client telemetry service as a one-way call. The
 * descriptor passed to the superclass names the remote interface, and the parcel follows the usual
 * layout for a parcelable argument.
 */
package telemetry;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.internal.TelemetryData;

import remote.RemoteProxy;

/**
 * Calls the client telemetry service through its binder; sending does not wait for the service.
 */
final class ClientTelemetryServiceProxy extends RemoteProxy {
    ClientTelemetryServiceProxy(IBinder binder) {
        super(binder, "com.google.android.gms.common.internal.service.IClientTelemetryService");
    }

    void sendTelemetry(TelemetryData data) throws RemoteException {
        Parcel parcel = obtainParcel();
        // The 1 marks that an object is present before its body, since the receiving side reads
        // this flag before unparcelling.
        parcel.writeInt(1);
        data.writeToParcel(parcel, 0);
        // The call is one-way, so it returns at once and no reply parcel is read.
        transactOneway(IBinder.FIRST_CALL_TRANSACTION, parcel);
    }
}
