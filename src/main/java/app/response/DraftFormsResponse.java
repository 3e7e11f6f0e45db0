/*
 * Parses a list of server-side draft forms and a last-modified date from a SOAP reply. A draft is
 * kept only if its template is stored locally with at least one field; otherwise the result code
 * becomes -650 and the template id is collected instead. Getters return the drafts, the missing
 * template ids and a copy of the date.
 */
package app.response;

import com.welrotix.form.db.DatabaseManager;
import com.welrotix.form.model.Form;
import com.welrotix.form.model.Template;
import com.welrotix.form.ui.helpers.BaseApplication;
import com.welrotix.utilities.SystemUtils;

import org.ksoap2.serialization.SoapObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

import app.repository.TemplateTable;
import app.soap.BaseResponse;
import app.util.DateUtils;
import app.util.SoapValueParser;

public class DraftFormsResponse extends BaseResponse {

    private final String listKey = "ListaFormularios";
    private final String dateKey = "UltimaModificacion";

    private ArrayList<Form> forms;
    private ArrayList<Long> missingTemplateIds;
    private Date lastModified;

    public DraftFormsResponse() {
    }

    public DraftFormsResponse(int code) {
        setResultCode(code);
    }

    @Override
    protected void parseResponse(SoapObject data) {
        String modifiedDate = SoapValueParser.getStringProperty(data, dateKey);
        // An empty date string keeps the form engine's stored drafts timestamp instead of parsing
        // one.
        lastModified = (!modifiedDate.equals("")) ? DateUtils.parseDate(modifiedDate) : BaseApplication.formEngine.getDraftsLastModified();

        forms = new ArrayList<Form>();
        missingTemplateIds = new ArrayList<Long>();
        // A set is filled first so a template id shared by several drafts is reported once: two
        // drafts on missing template 12 give the list [12]. Its order need not follow the order of
        // the drafts.
        HashSet<Long> missingIds = new HashSet<Long>();

        try {
            SoapObject listObj = (SoapObject) data.getProperty(listKey);

            int numForms = listObj.getPropertyCount();

            for (int i = 0; i < numForms; i++) {
                SoapObject formObj = (SoapObject) listObj.getProperty(i);
                long templateId = SoapValueParser.getLongProperty(formObj, "idPlantilla");
                Template template = TemplateTable.getTemplateById(DatabaseManager.getInstance().getDatabase(), templateId);
                if (template == null || template.getFields().size() == 0) {
                    setResultCode(-650);
                    missingIds.add(templateId);
                } else {
                    try {
                        Form newForm = new Form(formObj, Form.SERVER_DRAFT);
                        forms.add(newForm);
                    } catch (Exception exc3) {
                        SystemUtils.Companion.logWithException("Error al procesar el borrador, se continua el proceso", exc3);
                    }
                }
            }
        } catch (Exception exc) {
            SystemUtils.Companion.reportException(exc);
        }

        // The ids are copied only when the result code is -650; otherwise the missing list stays
        // empty.
        if (getResultCode() == -650) {
            for (Long id : missingIds) {
                missingTemplateIds.add(id);
            }
        }
    }

    public ArrayList<Form> getForms() {
        if (forms == null) {
            forms = new ArrayList<Form>();
        }

        return forms;
    }


    /**
     * Valid only after parseResponse has set lastModified; a copy is returned so callers cannot
     * change the stored date.
     */
    public Date getLastModified() {
        return new Date(lastModified.getTime());
    }

    public ArrayList<Long> getMissingTemplateIds() {
        if (missingTemplateIds == null) {
            missingTemplateIds = new ArrayList<Long>();
        }

        return missingTemplateIds;
    }
}
