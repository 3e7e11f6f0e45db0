package remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteStub extends Binder implements IInterface {
    /**
     * Constructor.
     *
     * @param descriptor Interface descriptor.
     */
    protected RemoteStub(String descriptor) {
        // Registering this object under the descriptor lets queryLocalInterface in the same
        // process return it, and lets getInterfaceDescriptor report the descriptor.
        attachInterface(this, descriptor);
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes above 16777215 (the value of IBinder.LAST_CALL_TRANSACTION) are system
        // transactions that Binder handles itself. Only those it does not handle fall through to
        // dispatch.
        if (code > IBinder.LAST_CALL_TRANSACTION) {
            if (super.onTransact(code, data, reply, flags)) {
                return true;
            }
        } else {
            // User codes must carry the interface token written by obtainParcel; a mismatch throws
            // before dispatch.
            data.enforceInterface(getInterfaceDescriptor());
        }

        return dispatchTransact(code, data, reply, flags);
    }

    /**
     * Dispatches an incoming command of the service.
     *
     * @param code  The code for the command.
     * @param data  The arguments of the command.
     * @param reply The return value of the command.
     * @param flags Associated flags of the command.
     * @return True if the command was handled, false otherwise.
     */
    protected boolean dispatchTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        throw null;
    }
}
