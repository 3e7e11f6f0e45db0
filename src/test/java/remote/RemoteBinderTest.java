/*
 * Tests the remote package's RemoteProxy and RemoteStub in one process, passing the stub itself as
 * the proxy's IBinder so that transact runs it directly. It checks that a proxy built with another
 * descriptor is refused before dispatchTransact runs. It also checks that app.ipc.RemoteStub
 * refuses a wrong interface token for user codes.
 */
package remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteBinderTest {
    private static final String DESCRIPTOR = "test.IEcho";

    /**
     * Keeps the value and code of the last dispatched call; -1 means no call has arrived.
     */
    private static final class EchoStub extends RemoteStub {
        int received = -1;
        int code = -1;

        EchoStub() {
            super(DESCRIPTOR);
        }

        @Override
        protected boolean dispatchTransact(int code, Parcel data, Parcel reply, int flags) {
            received = data.readInt();
            this.code = code;
            // Writes a no-exception header so a caller reading the reply finds no error; a call
            // made without a reply parcel skips it.
            if (reply != null) reply.writeNoException();
            return true;
        }
    }

    private static final class EchoProxy extends RemoteProxy {
        EchoProxy(IBinder binder, String descriptor) {
            super(binder, descriptor);
        }

        void send(int value) throws RemoteException {
            Parcel data = obtainParcel();
            data.writeInt(value);
            transact(1, data);
        }

        void post(int code, int value) throws RemoteException {
            Parcel data = obtainParcel();
            data.writeInt(value);
            transactOneway(code, data);
        }
    }

    private static final class IpcStub extends app.ipc.RemoteStub {
        IpcStub() {
            super(DESCRIPTOR);
        }

        @Override
        protected boolean onCustomTransact(int code, Parcel data, Parcel reply, int flags) {
            // Accepts every code, so any refusal comes from the base class's token check.
            return true;
        }
    }

    @Test
    public void proxyCallReachesTheStubAndAWrongInterfaceTokenIsRejected() throws RemoteException {
        EchoStub stub = new EchoStub();
        new EchoProxy(stub, DESCRIPTOR).send(42);
        assertEquals(42, stub.received);

        // The stub checks the descriptor, here test.IOther, and the SecurityException reaches the
        // caller. received staying at 42 shows that dispatchTransact never ran.
        assertThrows(SecurityException.class, () -> new EchoProxy(stub, "test.IOther").send(7));
        assertEquals(42, stub.received);
    }

    @Test
    public void oneWayCallReachesTheStubUnderItsOwnCode() throws RemoteException {
        EchoStub stub = new EchoStub();
        new EchoProxy(stub, DESCRIPTOR).post(2, 5);
        assertEquals(2, stub.code);
    }

    @Test
    public void ipcStubChecksTheTokenOfUserCodes() throws RemoteException {
        IpcStub stub = new IpcStub();
        Parcel good = Parcel.obtain();
        good.writeInterfaceToken(DESCRIPTOR);
        // With a matching token the call goes through and returns true; no reply parcel is needed.
        assertEquals(true, stub.transact(1, good, null, 0));

        Parcel wrong = Parcel.obtain();
        wrong.writeInterfaceToken("test.IOther");
        Parcel reply = Parcel.obtain();
        // a local Binder hands the exception back in the reply, as it would across processes
        stub.transact(1, wrong, reply, 0);
        // readException rethrows the exception recorded in the reply.
        assertThrows(SecurityException.class, reply::readException);
    }
}
