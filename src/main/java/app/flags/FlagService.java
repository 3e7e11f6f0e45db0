/*
 * Binder-style interface, as it extends IInterface, for reading a named flag as a boolean, int,
 * long or string, each getter taking the caller's default and an int source selector, plus an init
 * that receives a wrapped object; every call may throw RemoteException.
 */
package app.flags;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

public interface FlagService extends IInterface {
    boolean getBooleanFlagValue(String name, boolean defaultValue, int source) throws RemoteException;

    int getIntFlagValue(String name, int defaultValue, int source) throws RemoteException;

    long getLongFlagValue(String name, long defaultValue, int source) throws RemoteException;

    String getStringFlagValue(String name, String defaultValue, int source) throws RemoteException;

    void init(IObjectWrapper remoteObject) throws RemoteException;
}
