/*
 * Binder base for a service interface. The constructor attaches the object under the given
 * descriptor. onTransact lets Binder handle system codes above LAST_CALL_TRANSACTION, checks the
 * descriptor on all other codes, and passes any call not already handled to onCustomTransact.
 */
package app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteStub extends Binder implements IInterface {
    protected RemoteStub(String descriptor) {
        attachInterface(this, descriptor);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        boolean result=false;
        if (code > IBinder.LAST_CALL_TRANSACTION) {
            result = super.onTransact(code, data, reply, flags);
        } else {
            // enforceInterface throws SecurityException when the caller wrote a different
            // descriptor.
            data.enforceInterface(getInterfaceDescriptor());
        }
        if(result) return true;
        return onCustomTransact(code, data, reply, flags);
    }

    protected boolean onCustomTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        throw null;
    }

}
