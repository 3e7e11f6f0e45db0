/*
 * Parses a list of templates and a last-modified date from a SOAP reply, then sorts the templates
 * with Template.TemplateSorter. A template that fails to build is logged and skipped; a failure
 * reading the list is reported, which also skips the sort.
 */
package app.response;

import com.welrotix.form.model.Template;
import com.welrotix.form.ui.helpers.BaseApplication;
import com.welrotix.utilities.SystemUtils;

import org.ksoap2.serialization.SoapObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import app.soap.BaseResponse;
import app.util.DateUtils;
import app.util.SoapValueParser;

public class TemplateListByDateResponse extends BaseResponse {

    private final String listKey = "ListaPlantillas";
    private final String dateKey = "UltimaModificacion";

    private ArrayList<Template> templates;
    private Date lastModified;
    /**
     * Selects the fallback timestamp: 0 uses the engine's templates date, any other value its
     * other-templates date.
     */
    private int mode = 0;

    public TemplateListByDateResponse() {
    }

    public TemplateListByDateResponse(int code) {
        setResultCode(code);
    }

    @Override
    protected void parseResponse(SoapObject data) {
        String modifiedDate = SoapValueParser.getStringProperty(data, dateKey);
        // The stored timestamp is used only when the reply's date string is empty.
        lastModified = (!modifiedDate.equals("")) ? DateUtils.parseDate(modifiedDate) : (mode == 0) ? BaseApplication.formEngine.getTemplatesLastModified() : BaseApplication.formEngine.getOtherTemplatesLastModified();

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

            // Sorting after the loop means skipped templates never reach the comparator.
            Collections.sort(templates, new Template.TemplateSorter());

            SystemUtils.Companion.log("Fin del procesado de la respuesta");
        } catch (Exception exc) {
            SystemUtils.Companion.reportException(exc);
        }
    }

    /**
     * Returns a copy; lastModified must be set by parseResponse first.
     */
    public Date getLastModified() {
        return new Date(lastModified.getTime());
    }

    public ArrayList<Template> getTemplates() {
        return templates;
    }

}
