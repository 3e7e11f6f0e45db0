/*
 * Client for the Play services Phenotype service, built on ServiceClient. It supplies the
 * interface descriptor, the start-service action and the minimum services APK version that the
 * base class uses to bind. It then turns the returned binder into a service interface.
 */
package app.phenotype;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;

import app.client.ServiceClient;

public final class PhenotypeClient extends ServiceClient {

  public PhenotypeClient(Context context, Looper looper, ClientSettings clientSettings,
									GoogleApiClient.ConnectionCallbacks connectionCallbacks, GoogleApiClient.OnConnectionFailedListener failedListener) {
    // The 0x33 value is passed unchanged to the base constructor along with the callbacks.
    super(context, looper, 0x33, clientSettings, connectionCallbacks, failedListener);
  }

  @Override
  protected final String getServiceDescriptor() {
    return "com.google.android.gms.phenotype.internal.IPhenotypeService";
  }

  @Override
  protected final String getStartServiceAction() {
    return "com.google.android.gms.phenotype.service.START";
  }

  @Override
  public final int getMinApkVersion() {
    return 11925000;
  }

  @Override
  protected final IInterface createServiceInterface(IBinder binder) {
    // A null binder gives a null interface instead of a proxy.
    if (binder == null) {
      return null;
    }
    // queryLocalInterface returns the in-process implementation only when the binder lives in this
    // process; otherwise the remote binder is wrapped in a PhenotypeServiceProxy for cross-process
    // calls.
    IInterface phenotypeService = binder.queryLocalInterface("com.google.android.gms.phenotype.internal.IPhenotypeService");
    if (phenotypeService instanceof PhenotypeService) {
      return (PhenotypeService) phenotypeService;
    } else {
      return new PhenotypeServiceProxy(binder);
    }
  }
}
