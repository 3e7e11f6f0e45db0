/*
 * Sends a form-server request through SoapCallBase and returns the answer as a SoapObject. When a
 * progress dialog has been attached, each successful execute advances its secondary progress by
 * one.
 */
package app.soap;

import android.app.ProgressDialog;
import android.content.Context;

import org.ksoap2.serialization.SoapObject;

/**
 * A call to an operation of the form server that answers with a structure (mobile.asmx).
 */
public class FormActionCall extends SoapCallBase {
    private ProgressDialog progressDialog;

    public FormActionCall(String namespace, String secureBaseUrl, String methodName, String serviceFile,
                          String[] parameterNames, Object[] parameterValues, Context context) {
        super(namespace, secureBaseUrl, methodName, serviceFile, parameterNames, parameterValues, context);
    }

    /** The dialog whose secondary progress counts the uploads this call completes. */
    public void setProgressDialog(ProgressDialog progressDialog) {
        this.progressDialog = progressDialog;
    }

    public SoapObject execute() throws Exception {
        // A SoapPrimitive answer throws ClassCastException here, and any failure skips the
        // progress step below.
        SoapObject result = (SoapObject) call();
        if (progressDialog != null) {
            progressDialog.incrementSecondaryProgressBy(1);
        }
        return result;
    }
}
