/*
 * Sends a filled-in form to the SOAP operation crearFormulario and turns the reply into a
 * FormDetailResponse. createForm delegates to createFormWithEditMode with edit mode off; that
 * method reads the login from the shared form engine, takes the form's SOAP data, checks the
 * network, syncs the session and runs the call. Problems come back inside the response rather than
 * as exceptions: missing form data gives result code -800, and no connection or a failed call
 * gives -700.
 */
package app.form.request;

import android.content.Context;

import com.welrotix.form.R;
import com.welrotix.form.model.LoginInfo;
import com.welrotix.form.model.StateChange;
import com.welrotix.form.ui.helpers.BaseApplication;
import com.welrotix.utilities.SystemUtils;

import org.ksoap2.serialization.SoapObject;

import app.response.FormDetailResponse;
import app.soap.FormActionCall;
import app.soap.SoapCallBase;
import app.util.ConnectionChecker;
import app.util.FormLauncher;

public class CreateForm extends SoapCallBase {
    private final String operationName = "crearFormulario";

    //FIELD NAMES
    private final String companyKey = "empresa";
    private final String userKey = "usuario";
    private final String passwordKey = "password";
    private final String formKey = "formulario";

    /**
     * Names are paired with the values in paramObjects by position, so both arrays must keep the
     * same order: company, user, password, form.
     */
    private final String[] paramNames = new String[]{companyKey, userKey, passwordKey, formKey};

    public CreateForm(Context context) {
        this.context = context;
    }

    public FormDetailResponse createForm(StateChange stateChange) {
        return createFormWithEditMode(stateChange, false);
    }

    public FormDetailResponse createFormWithEditMode(StateChange stateChange, boolean editMode) {
        SystemUtils.Companion.logMethodCall();

        FormDetailResponse response = new FormDetailResponse();

        LoginInfo loginInfo = BaseApplication.formEngine.getLoginInfo();

        SoapObject formObject = stateChange.getFormData();

        if (formObject != null) {
            Object[] paramObjects = new Object[]{
                    loginInfo.getLogin(), loginInfo.getUser(),
                    loginInfo.getPassword(), formObject};

            FormActionCall call = new FormActionCall(
                    "http://namespace.example/", "https://service.example/", operationName,
                    "mobile.asmx", paramNames, paramObjects, context);

            if (!ConnectionChecker.isWifiOrMobileConnected(context)) {
                response = new FormDetailResponse(-700);
                response.setErrorMessage(context.getString(R.string.comm_error_no_connection));
            } else {
                FormLauncher.syncSession(context);

                try {
                    SoapObject resultObject = call.execute();

                    // Template id and edit mode are set before handleResponse because
                    // FormDetailResponse.parseResponse branches on edit mode and loads the
                    // template by this id; set later, parsing would see false and 0.
                    response.setTemplateId(stateChange.getTemplateId());
                    response.setEditMode(editMode);
                    response.handleResponse(resultObject);
                } catch (Exception exHttp) {
                    response.setResultCode(-700);
                    response.setException(exHttp);
                }
            }
        } else {
            response = new FormDetailResponse(-800);
            response.setErrorMessage(context.getString(R.string.error_create_form));
        }

        return response;
    }

}
