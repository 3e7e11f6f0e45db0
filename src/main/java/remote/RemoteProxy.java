package remote;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Proxy implementation for a remote interface.
 */
public class RemoteProxy implements IInterface {
    /**
     * The wrapped binder.
     */
    private final IBinder binder;

    /**
     * The descriptor of the interface.
     */
    private final String descriptor;

    /**
     * Constructor.
     *
     * @param binder     The binder to wrap.
     * @param descriptor Interface descriptor.
     */
    protected RemoteProxy(IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = descriptor;
    }

    @Override
    public final IBinder asBinder() {
        return binder;
    }

    /**
     * Retrieves an instance of parcel to start an IPC call.
     *
     * @return The parcel with the interface already loaded.
     */
    protected final Parcel obtainParcel() {
        Parcel data = Parcel.obtain();
        // Writing the descriptor first lets the receiving stub's enforceInterface check match the
        // call to this interface before any argument is read.
        data.writeInterfaceToken(descriptor);
        return data;
    }

    /**
     * Executes an IPC command.
     *
     * @param code The code of the command.
     * @param data Arguments of the call, will be automatically recycled.
     * @throws RemoteException Any unhandled exception from the remote interface.
     */
    protected final void transact(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();

        try {
            binder.transact(code, data, reply, 0);
            // readException rethrows here any exception the remote side wrote into the reply, so
            // remote failures surface as thrown exceptions to the caller.
            reply.readException();
        } finally {
            // Both parcels are recycled even when transact or readException throws, so callers
            // must not touch data after this call.
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * Executes a call to an IPC service. Does not wait for the reply.
     *
     * @param code The code of the command.
     * @param data Arguments sent to the call, will be automatically recycled.
     */
    protected final void transactOneway(int code, Parcel data) throws RemoteException {
        try {
            // With FLAG_ONEWAY the call returns without waiting for the remote side, so no reply
            // parcel is passed or read.
            binder.transact(code, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }
}
