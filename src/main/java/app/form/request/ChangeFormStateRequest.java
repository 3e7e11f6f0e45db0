/*
 * Asks the SOAP service to move a form to a new state. execute reads the stored login from the
 * shared form engine, adds the form id and end state taken from the StateChange, and returns a
 * TextResponse. With no Wi-Fi or mobile connection it returns a fresh -700 response carrying the
 * no-connection message and never invokes the call. Otherwise it syncs the session through
 * FormLauncher first, then parses the reply, and any exception from the call or the parsing sets
 * code -700 and stores the exception.
 */
package app.form.request;

import android.content.Context;

import com.welrotix.form.R;
import com.welrotix.form.model.LoginInfo;
import com.welrotix.form.model.StateChange;
import com.welrotix.form.ui.helpers.BaseApplication;
import com.welrotix.utilities.SystemUtils;

import app.response.TextResponse;
import app.soap.FormActionCall;
import app.soap.SoapCallBase;
import app.util.ConnectionChecker;
import app.util.FormLauncher;

public class ChangeFormStateRequest extends SoapCallBase {
    private final String methodName = "cambiarEstadoFormulario";
    private final String empresaKey = "empresa";
    private final String usuarioKey = "usuario";
    private final String passwordKey = "password";
    private final String formIdKey = "idFormulario";
    private final String endStateKey = "idEstado";
    /**
     * Names pair with values by position, so this order must match the parameters array built in
     * execute.
     */
    private final String[] parameterNames = new String [] {empresaKey, usuarioKey, passwordKey, formIdKey, endStateKey};

    public ChangeFormStateRequest(Context context) {
        this.context = context;
    }

    public TextResponse execute(StateChange changeState) {
        SystemUtils.Companion.logMethodCall();

        TextResponse __return = new TextResponse();
        LoginInfo loginFileInfo = BaseApplication.formEngine.getLoginInfo();
        String idForm = changeState.getFormId();
        int idState = changeState.getEndState();

        Object[] parameters = new Object[]{loginFileInfo.getLogin(), loginFileInfo.getUser(), loginFileInfo.getPassword(), idForm, idState};

        FormActionCall formActionCall = new FormActionCall("http://ns.example/", "https://ws.example/", this.methodName, "mobile.asmx", this.parameterNames, parameters, this.context);

        // -700 is the communication error code
        if ( !ConnectionChecker.isWifiOrMobileConnected( this.context )) {
            __return = new TextResponse( -700 );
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
