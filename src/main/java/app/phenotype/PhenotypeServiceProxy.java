/*
 * Gives RemoteProxy the binder and the phenotype service's interface descriptor, and adds no
 * methods of its own.
 */
package app.phenotype;

import android.os.IBinder;

import remote.RemoteProxy;

/**
 * Calls the phenotype service in another process through its binder.
 */
final class PhenotypeServiceProxy extends RemoteProxy implements PhenotypeService {
    PhenotypeServiceProxy(IBinder binder) {
        super(binder, "com.google.android.gms.phenotype.internal.IPhenotypeService");
    }
}
