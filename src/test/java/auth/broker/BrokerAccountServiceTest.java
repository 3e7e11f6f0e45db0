/*
 * Tests the proxy returned by BrokerAccountService.Stub.asInterface by handing it a local Binder
 * that reads the transaction as the broker would. The Binder expects the interface token, then a
 * presence flag, then the Bundle, and writes its reply in the same layout. This checks the proxy's
 * marshalling in both directions, including a null request and a null binder.
 */
package auth.broker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrokerAccountServiceTest {
    /** The broker's side of the call: echoes the request's "account" under "token". */
    private static final class Broker extends Binder {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // enforceInterface rejects the call unless the proxy wrote this descriptor first, so a
            // descriptor mismatch shows up here.
            data.enforceInterface("com.microsoft.aad.adal.IBrokerAccountService");
            // A leading int of 0 stands for a null Bundle; any other value means a parcelled
            // Bundle follows.
            Bundle request = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
            reply.writeNoException();
            if (request == null) {
                reply.writeInt(0);
            } else {
                Bundle result = new Bundle();
                result.putString("token", request.getString("account"));
                reply.writeInt(1);
                result.writeToParcel(reply, 0);
            }
            // The reply is written whatever the code, but the call is reported as handled only for
            // transaction code 5.
            return code == 5;
        }
    }

    @Test
    public void proxySendsTheRequestBundleAndReadsTheReply() throws RemoteException {
        // Broker never calls attachInterface, so queryLocalInterface finds no local object and
        // every call goes through a Parcel.
        BrokerAccountService service = BrokerAccountService.Stub.asInterface(new Broker());
        Bundle request = new Bundle();
        request.putString("account", "user@example.com");

        assertEquals("user@example.com", service.processRequest(request).getString("token"));
        // A null request travels as the 0 flag, the Broker answers with a 0 flag, and the proxy
        // returns null.
        assertNull(service.processRequest(null));
        // A null binder yields null rather than a proxy.
        assertNull(BrokerAccountService.Stub.asInterface(null));
    }
}
