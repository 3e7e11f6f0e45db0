/*
 * Parses a list of templates from a SOAP reply and sorts them with Template.TemplateSorter,
 * reading no date. Templates that fail to build are logged and skipped, and a failure reading the
 * list is reported, leaving the templates built so far unsorted.
 */
package app.response;

import com.welrotix.form.model.Template;
import com.welrotix.utilities.SystemUtils;

import org.ksoap2.serialization.SoapObject;

import java.util.ArrayList;
import java.util.Collections;

import app.soap.BaseResponse;

public class TemplateListResponse extends BaseResponse {

    private final String listKey = "ListaPlantillas";

    private ArrayList<Template> templates;

    public TemplateListResponse() {
    }

    public TemplateListResponse(int code) {
        setResultCode(code);
    }

    @Override
    protected void parseResponse(SoapObject data) {
        templates = new ArrayList<Template>();

        try {
            SoapObject listObj = (SoapObject) data.getProperty(listKey);

            int numTemplates = listObj.getPropertyCount();

            for (int i = 0; i < numTemplates; i++) {
                SoapObject templateObj = (SoapObject) listObj.getProperty(i);

                try {
                    Template newTemplate = new Template(templateObj);

                    templates.add(newTemplate);
                } catch (Exception exc) {
                    SystemUtils.Companion.log("Error al procesar la plantilla, se continua el proceso");
                }
            }

            // Runs only when the whole list was read without an exception escaping the loop.
            Collections.sort(templates, new Template.TemplateSorter());

            SystemUtils.Companion.log("Fin del procesado de la respuesta");
        } catch (Exception exc) {
            SystemUtils.Companion.reportException(exc);
        }
    }

    /**
     * Null until parseResponse runs.
     */
    public ArrayList<Template> getTemplates() {
        return templates;
    }

}
