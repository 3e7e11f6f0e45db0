/*
 * Uploads a file attachment through the SOAP operation subirAdjunto and reports the outcome as an
 * EmptyResponse. upload is uploadWithDialog without a dialog; the latter builds the parameters
 * from the form engine's login plus the file's SOAP data, checks for Wi-Fi or mobile connectivity,
 * syncs the session and executes the call. Failures are returned, not thrown: no connection or any
 * exception from the call yields result code -700, with the error message or the exception stored
 * on the response.
 */
package app.form.request;

import android.app.ProgressDialog;
import android.content.Context;

import com.welrotix.form.R;
import com.welrotix.form.model.File;
import com.welrotix.form.model.LoginInfo;
import com.welrotix.form.ui.helpers.BaseApplication;
import com.welrotix.utilities.SystemUtils;

import org.ksoap2.serialization.SoapObject;

import app.response.EmptyResponse;
import app.soap.FormActionCall;
import app.soap.SoapCallBase;
import app.util.ConnectionChecker;
import app.util.FormLauncher;

public class UploadAttachment extends SoapCallBase {
    private final String operationName = "subirAdjunto";

    //FIELD NAMES
    private final String companyKey = "empresa";
    private final String userKey = "usuario";
    private final String passwordKey = "password";
    private final String attachmentKey = "adjunto";

    /**
     * Order must match paramObjects, which the call pairs with these names by position: company,
     * user, password, attachment.
     */
    private final String[] paramNames = new String[]{companyKey, userKey, passwordKey,
            attachmentKey};

    public UploadAttachment(Context context) {
        this.context = context;
    }

    public EmptyResponse upload(File file) {
        return uploadWithDialog(file, null);
    }

    public EmptyResponse uploadWithDialog(File file, ProgressDialog progressDialog) {
        SystemUtils.Companion.logMethodCall();

        EmptyResponse response = new EmptyResponse();

        LoginInfo loginInfo = BaseApplication.formEngine.getLoginInfo();

        SoapObject attachmentObject = file.getFileData();
        Object[] paramObjects = new Object[]{
                loginInfo.getLogin(), loginInfo.getUser(),
                loginInfo.getPassword(), attachmentObject};

        FormActionCall call = new FormActionCall(
                "http://namespace.example/", "https://service.example/", operationName,
                "mobile.asmx", paramNames, paramObjects, context);

        if (!ConnectionChecker.isWifiOrMobileConnected(context)) {
            response = new EmptyResponse(-700);
            response.setErrorMessage(context.getString(R.string.comm_error_no_connection));
        } else {
            FormLauncher.syncSession(context);

            try {
                // The dialog is optional; when given it is attached before execute so it is in
                // place for the whole upload, and null leaves the call without one.
                if (progressDialog != null) call.setProgressDialog(progressDialog);
                SoapObject resultObject = call.execute();
                response.handleResponse(resultObject);
            } catch (Exception exHttp) {
                response.setResultCode(-700);
                response.setException(exHttp);
            }
        }

        return response;
    }

}
