/*
 * Checks a login against the SOAP service using the credentials passed in rather than the ones
 * stored in the form engine. execute sends the login, user and password of the given LoginInfo and
 * wraps the reply in a LoginResponse built from the context. Offline it returns a -700 response
 * with the no-connection message and never invokes the call. When connected it syncs the session
 * before calling, and any exception becomes code -700 with the exception attached.
 */
package app.form.request;

import android.content.Context;

import com.welrotix.form.R;
import com.welrotix.form.model.LoginInfo;
import com.welrotix.utilities.SystemUtils;

import app.response.LoginResponse;
import app.soap.FormActionCall;
import app.soap.SoapCallBase;
import app.util.ConnectionChecker;
import app.util.FormLauncher;

public class CheckUserRequest extends SoapCallBase {
    private final String methodName = "comprobarUsuario";
    private final String empresaKey = "empresa";
    private final String usuarioKey = "usuario";
    private final String passwordKey = "password";
    private final String[] parameterNames = new String [] {empresaKey, usuarioKey, passwordKey};
    /**
     * Keeps the credentials from the latest execute call; each call overwrites it.
     */
    private LoginInfo loginInfo;
    private Context context;

    public CheckUserRequest(Context context) {
        this.context = context;
    }

    public LoginResponse execute(LoginInfo loginInfo ) {
        SystemUtils.Companion.logMethodCall();

        this.loginInfo = loginInfo;

        LoginResponse __return = new LoginResponse(this.context);

        Object[] parameters = new Object[]{loginInfo.getLogin(), loginInfo.getUser(), loginInfo.getPassword()};

        FormActionCall formActionCall = new FormActionCall("http://ns.example/", "https://ws.example/", this.methodName, "mobile.asmx", this.parameterNames, parameters, this.context);

        // -700 is the communication error code
        if ( !ConnectionChecker.isWifiOrMobileConnected( this.context )) {
            __return = new LoginResponse( -700 );
            __return.setErrorMessage(context.getString( R.string.comm_error_no_connection ));
        }
        else {
            FormLauncher.syncSession(this.context );

            try {
                __return.parseResponse( formActionCall.call() );
            }
            catch(Exception ex) {
                __return.setErrorCode( -700 );
                __return.setException(ex);
            }
        }

        return __return;
    }
}
