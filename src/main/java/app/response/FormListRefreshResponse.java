/*
 * Parses a refreshed list of forms and a last-modified date from a SOAP reply, building each form
 * with status SERVER_PENDING_TO_SIGN. A form that fails to build is logged and skipped; a failure
 * reading the list itself is reported and keeps the forms built so far.
 */
package app.response;

import com.welrotix.form.model.Form;
import com.welrotix.form.ui.helpers.BaseApplication;
import com.welrotix.utilities.SystemUtils;

import org.ksoap2.serialization.SoapObject;

import java.util.ArrayList;
import java.util.Date;

import app.soap.BaseResponse;
import app.util.DateUtils;
import app.util.SoapValueParser;

public class FormListRefreshResponse extends BaseResponse {

    private final String listKey = "ListaFormularios";
    private final String dateKey = "UltimaModificacion";

    private ArrayList<Form> forms;
    private Date lastModified;


    public FormListRefreshResponse() {
    }

    public FormListRefreshResponse(int code) {
        setResultCode(code);
    }

    @Override
    protected void parseResponse(SoapObject data) {
        String modifiedDate = SoapValueParser.getStringProperty(data, dateKey);
        // An empty date string keeps the form engine's stored refresh timestamp.
        lastModified = (!modifiedDate.equals("")) ? DateUtils.parseDate(modifiedDate) : BaseApplication.formEngine.getRefreshedFormsLastModified();

        forms = new ArrayList<Form>();

        try {
            SoapObject listObj = (SoapObject) data.getProperty(listKey);

            int numForms = listObj.getPropertyCount();

            for (int i = 0; i < numForms; i++) {
                SoapObject formObj = (SoapObject) listObj.getProperty(i);

                try {
                    Form newForm = new Form(formObj, Form.SERVER_PENDING_TO_SIGN);
                    forms.add(newForm);
                } catch (Exception exc3) {
                    // Only the message is logged, not the exception.
                    SystemUtils.Companion.log("Error al procesar el formulario, se continua el proceso");
                }

            }


        } catch (Exception exc) {
            SystemUtils.Companion.reportException(exc);
        }
    }

    /**
     * Returns a copy; only valid once parseResponse has set the date.
     */
    public Date getLastModified() {
        return new Date(lastModified.getTime());
    }

    /**
     * Null until parseResponse runs, since the list is created there.
     */
    public ArrayList<Form> getForms() {
        return forms;
    }

}
