/*
 * Downloads the completed-forms list from the SOAP service. execute sends the stored login, user
 * and password plus the engine's last completed-forms update date, formatted by DateUtils, and
 * returns a FormListResponse. Offline it returns a -700 response with the no-connection message
 * without invoking the call. When connected it syncs the session first, and any exception thrown
 * by the call or by parseResponse sets code -700 and keeps the exception.
 */
package app.form.request;

import android.content.Context;

import com.welrotix.form.R;
import com.welrotix.form.model.LoginInfo;
import com.welrotix.form.ui.helpers.BaseApplication;
import com.welrotix.utilities.SystemUtils;

import java.util.Date;

import app.response.FormListResponse;
import app.soap.FormActionCall;
import app.soap.SoapCallBase;
import app.util.ConnectionChecker;
import app.util.DateUtils;
import app.util.FormLauncher;

public class RecoverCompletedFormsRequest extends SoapCallBase {
    private final String methodName = "recuperarFormulariosCompletados";
    private final String empresaKey = "empresa";
    private final String usuarioKey = "usuario";
    private final String passwordKey = "password";
    private final String lastUpdateKey = "ultimaActualizacion";
    /**
     * The fourth name pairs with the formatted date, since names and values are matched by
     * position.
     */
    private final String[] parameterNames = new String [] {empresaKey, usuarioKey, passwordKey, lastUpdateKey};

    public RecoverCompletedFormsRequest(Context context) {
        this.context = context;
    }

    public FormListResponse execute() {
        SystemUtils.Companion.logMethodCall();

        FormListResponse __return = new FormListResponse();
        LoginInfo loginFileInfo = BaseApplication.formEngine.getLoginInfo();
        Date lastCompletedDate = BaseApplication.formEngine.getLastCompletedFormsUpdate();

        Object[] parameters = new Object[]{loginFileInfo.getLogin(), loginFileInfo.getUser(), loginFileInfo.getPassword(), DateUtils.format(lastCompletedDate)};

        FormActionCall formActionCall = new FormActionCall("http://ns.example/", "https://ws.example/", this.methodName, "mobile.asmx", this.parameterNames, parameters, this.context);

        // -700 is the communication error code
        if ( !ConnectionChecker.isWifiOrMobileConnected( this.context )) {
            __return = new FormListResponse( -700 );
            __return.setErrorMessage(context.getString( R.string.comm_error_no_connection ));
        }
        else {
            FormLauncher.syncSession(this.context );

            try {
                __return.parseResponse( formActionCall.call() );
            }

            catch(Exception ex) {
                // The response object created at the top is reused here, so the error code and
                // exception are set on it rather than on a new response.
                __return.setErrorCode( -700 );
                __return.setException(ex);
            }
        }

        return __return;
    }
}
