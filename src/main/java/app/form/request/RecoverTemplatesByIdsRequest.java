/*
 * Requests full templates for a given set of template ids. The three entry points meet in
 * executeForIdArray. execute takes the ids of templates in use from the local database,
 * executeForIds unboxes a list, and executeForIdArray nests the ids in a SoapObject and sends them
 * with the stored login, user and password. An empty id array skips both the connectivity check
 * and the call and returns the default TemplateListResponse. Otherwise the flow is the usual one:
 * -700 when offline, then session sync, parse, and -700 with the exception on failure.
 */
package app.form.request;

import android.content.Context;

import com.welrotix.form.R;
import com.welrotix.form.db.DatabaseManager;
import com.welrotix.form.db.FormTable;
import com.welrotix.form.model.LoginInfo;
import com.welrotix.form.ui.helpers.BaseApplication;
import com.welrotix.utilities.SystemUtils;

import org.ksoap2.serialization.SoapObject;

import java.util.ArrayList;

import app.response.TemplateListResponse;
import app.soap.FormActionCall;
import app.soap.SoapCallBase;
import app.util.ConnectionChecker;
import app.util.FormLauncher;

public class RecoverTemplatesByIdsRequest extends SoapCallBase {
    private final String methodName = "recuperarPlantillasByIDs";
    private final String empresaKey = "empresa";
    private final String usuarioKey = "usuario";
    private final String passwordKey = "password";
    private final String idsKey = "listaIDsPlantilla";
    /**
     * Element name for every id in the nested SoapObject, so n ids become n properties, all named
     * long.
     */
    private final String typeKey = "long";
    private final String[] parameterNames = new String [] {empresaKey, usuarioKey, passwordKey, idsKey};

    public RecoverTemplatesByIdsRequest(Context context) {
        this.context = context;
    }

    public TemplateListResponse execute() {
        long[] arrayOfIds = FormTable.getInUseTemplateIds(DatabaseManager.getInstance().getDatabase());

        return executeForIdArray( arrayOfIds );
    }

    public TemplateListResponse executeForIds( ArrayList<Long> templateIds )
    {
        long[] arrayOfIds = new long[ templateIds.size() ];

        int index = 0;
        // Unboxes each Long in list order, e.g. [5, 9] becomes {5, 9}; a null element throws
        // NullPointerException here.
        for( long templateId : templateIds )
        {
            arrayOfIds[ index ] = templateId;
            index++;
        }

        return executeForIdArray( arrayOfIds );
    }

    public TemplateListResponse executeForIdArray( long[] arrayOfIds ) {
        SystemUtils.Companion.logMethodCall();

        TemplateListResponse __return = new TemplateListResponse();

        LoginInfo loginFileInfo = BaseApplication.formEngine.getLoginInfo();

        SoapObject parameterArrayOfIds = new SoapObject();

        for (long parameter : arrayOfIds) {
            // Ids keep their array order, and duplicates are sent as separate properties.
            parameterArrayOfIds.addProperty(typeKey, parameter);
        }

        // Nothing is requested when there are no ids
        if ( arrayOfIds.length > 0 ) {
            Object[] parameters = new Object[]{loginFileInfo.getLogin(), loginFileInfo.getUser(), loginFileInfo.getPassword(), parameterArrayOfIds};
            FormActionCall formActionCall = new FormActionCall("http://ns.example/", "https://ws.example/", this.methodName, "mobile.asmx", this.parameterNames, parameters, this.context);

            // -700 is the communication error code
            if ( !ConnectionChecker.isWifiOrMobileConnected( this.context )) {
                __return = new TemplateListResponse( -700 );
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
        }

        // With no ids this is the default response created at the top, with nothing parsed into
        // it.
        return __return;
    }
}
