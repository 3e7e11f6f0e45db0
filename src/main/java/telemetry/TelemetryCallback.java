/*
 * Remote call built by ClientTelemetryApi.log. It sends the stored TelemetryData through the
 * client's service proxy and then completes the caller's Task with null.
 */
package telemetry;

import android.os.RemoteException;

import com.google.android.gms.common.api.internal.RemoteCall;

import com.google.android.gms.common.internal.TelemetryData;

import com.google.android.gms.tasks.TaskCompletionSource;

public final class TelemetryCallback implements RemoteCall {

    public final TelemetryData request;

    public TelemetryCallback(TelemetryData request) {
        this.request = request;
    }

    /**
     * client must be the ClientTelemetryClient and completionSource the Task's source. A
     * RemoteException from sendTelemetry is thrown before setResult, so the Task is completed only
     * after the send returns.
     */
    @Override
    public void accept(Object client, Object completionSource) throws RemoteException {
        // Reading the field makes sure ClientTelemetryApi has been initialised
        int flag = ClientTelemetryApi.defaultFlag;
        ((ClientTelemetryServiceProxy) ((ClientTelemetryClient) client).getService()).sendTelemetry(request);
        ((TaskCompletionSource) completionSource).setResult(null);
    }

}
