/*
 * Parses a list of forms and a last-modified date from a SOAP reply, building each form with
 * status code 1. A form that fails to build is logged with its exception and skipped; a failure
 * reading the list is reported and keeps what was built so far.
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

public class FormListResponse extends BaseResponse {

    private final String listKey = "ListaFormularios";
    private final String dateKey = "UltimaModificacion";

    private ArrayList<Form> forms;
    private Date lastModified;

    public FormListResponse() {
    }

    public FormListResponse(int code) {
        setResultCode(code);
    }

    @Override
    protected void parseResponse(SoapObject data) {

        String modifiedDate = SoapValueParser.getStringProperty(data, dateKey);
        // An empty date string falls back to the form engine's stored forms timestamp.
        lastModified = (!modifiedDate.equals("")) ? DateUtils.parseDate(modifiedDate) : BaseApplication.formEngine.getFormsLastModified();

        forms = new ArrayList<Form>();

        try {
            SoapObject listObj = (SoapObject) data.getProperty(listKey);

            int numForms = listObj.getPropertyCount();

            for (int i = 0; i < numForms; i++) {
                SoapObject formObj = (SoapObject) listObj.getProperty(i);

                try {
                    Form newForm = new Form(formObj, 1);
                    forms.add(newForm);
                } catch (Exception exc3) {
                    SystemUtils.Companion.logWithException("Error al procesar el formulario, se continua el proceso", exc3);
                }
            }

        } catch (Exception exc) {
            SystemUtils.Companion.reportException(exc);
        }
    }

    /**
     * Null until parseResponse creates the list.
     */
    public ArrayList<Form> getForms() {
        return forms;
    }

    /**
     * Returns a copy; lastModified must have been set by parseResponse first.
     */
    public Date getLastModified() {
        return new Date(lastModified.getTime());
    }

}
