/*
 * Defines a Binder interface with one call that sends a Bundle request to another process and gets
 * a Bundle back. asInterface returns the same-process object when the binder exposes one under the
 * interface descriptor, and otherwise wraps the binder in a Proxy that marshals the call into
 * Parcels. The Proxy writes the descriptor token, a presence flag and the bundle, and sends them
 * with transaction code 5. It then reads any remote exception and a flag-prefixed reply bundle. A
 * static default implementation, when set, answers instead whenever transact returns false.
 */
package auth.broker;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface BrokerAccountService extends IInterface {
    
    Bundle processRequest(Bundle request) throws RemoteException;
    
    abstract class Stub extends Binder implements BrokerAccountService {

        public static BrokerAccountService getDefaultImpl() {
            // Read by Proxy.processRequest on every call, so a fallback assigned later still takes
            // effect.
            return Proxy.defaultImpl;
        }

        public static BrokerAccountService asInterface(IBinder binder) {
            // A null binder yields null rather than a proxy, so callers must check the result.
            if (binder == null) {
                return null;
            } else {
                IInterface localInterface = binder.queryLocalInterface("com.microsoft.aad.adal.IBrokerAccountService");
                // The instanceof test stops a local object of another type from being cast; such
                // binders, like all remote ones, get a Proxy.
                return ((localInterface != null) && (localInterface instanceof BrokerAccountService)) ? (BrokerAccountService) localInterface : new Proxy(binder);
            }
        }
        
        private static class Proxy implements BrokerAccountService {

            private IBinder remote;
            public static BrokerAccountService defaultImpl;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public Bundle processRequest(Bundle request) throws RemoteException {
                // Both parcels come from the shared pool and go back in the finally block, even
                // when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                Bundle result;
                try {
                    data.writeInterfaceToken("com.microsoft.aad.adal.IBrokerAccountService");
                    // A flag tells the remote side whether a bundle follows
                    if (request != null) {
                        data.writeInt(1);
                        request.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    // Fall back to the default implementation when the transaction is not handled
                    if (!this.remote.transact(5, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        result = Stub.getDefaultImpl().processRequest(request);
                        return result;
                    }

                    // This must come before readInt, because the reply begins with the exception
                    // header and only then carries the payload.
                    reply.readException();
                    // Zero means the remote side returned null; otherwise a Bundle follows, the
                    // same flag scheme used for the request.
                    if (reply.readInt() != 0) {
                        result = Bundle.CREATOR.createFromParcel(reply);
                    } else {
                        result = null;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }
        }
    }
}
