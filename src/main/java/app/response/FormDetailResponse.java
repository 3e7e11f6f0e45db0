/*
 * Parses the reply to a form create or edit call. In edit mode it reads the form id, a message and
 * the modified fields, storing each field's edit mode and, when the field exists in the locally
 * stored template, its values converted through Form.getValueString; otherwise it reads only the
 * form id from the RespuestaConcreta property. Edit mode and template id must be set before
 * parsing, since both steer it.
 */
package app.response;

import com.draribex.qmbform.descriptor.Value;
import com.welrotix.form.db.DatabaseManager;
import com.welrotix.form.model.Field;
import com.welrotix.form.model.Form;
import com.welrotix.form.model.Template;
import com.welrotix.utilities.SystemUtils;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

import java.util.ArrayList;
import java.util.HashMap;

import app.repository.TemplateTable;
import app.soap.BaseResponse;
import app.util.SoapValueParser;

public class FormDetailResponse extends BaseResponse {
    private static final String TAG = FormDetailResponse.class.getSimpleName();

    /**
     * Separate from the result code set through setResultCode; only setCode changes it.
     */
    private int code;
    private boolean editMode;
    private String requestName;
    private long templateId;

    private final String formIdKey = "idFormulario";
    private final String messageKey = "mensaje";
    private final String modifiedFieldsKey = "camposModificados";
    private final String fieldKey = "Campo";
    private final String nameKey = "nombre";
    private final String valuesKey = "valores";
    private final String typeKey = "string";
    private final String editModeKey = "ModoEdicion";

    private String formId;
    private String message;
    private HashMap<String, Value<?>> fieldValues;
    private HashMap<String, Integer> fieldModes;

    public FormDetailResponse() {
    }

    /**
     * This constructor starts both maps empty; the no-argument one leaves them null until an
     * edit-mode parse, so outside edit mode getFieldValues and getFieldModes then return null.
     */
    public FormDetailResponse(int code) {
        setResultCode(code);
        fieldValues = new HashMap<String, Value<?>>();
        fieldModes = new HashMap<String, Integer>();
    }

    @Override
    protected void parseResponse(SoapObject data) {
        requestName = getOperationName();

        if (isEditMode()) {
            String nameEncoded;
            formId = SoapValueParser.getStringProperty(data, formIdKey);
            message = SoapValueParser.getStringProperty(data, messageKey);

            fieldValues = new HashMap<String, Value<?>>();
            fieldModes = new HashMap<String, Integer>();

            try {
                // The template is loaded by the id set through setTemplateId; if none is found,
                // template.getField throws inside the per-field try, so each field is reported but
                // its mode is still recorded.
                Template template = TemplateTable.getTemplateById(DatabaseManager.getInstance().getDatabase(), templateId);

                SoapObject fieldsObj = (SoapObject) data.getProperty(modifiedFieldsKey);

                // No modified-fields property leaves both maps empty and returns with formId and
                // message already set.
                if (fieldsObj == null) return;

                int numFields = fieldsObj.getPropertyCount();

                for (int i = 0; i < numFields; i++) {
                    try {
                        SoapObject fieldObj = (SoapObject) fieldsObj.getProperty(i);

                        nameEncoded = SoapValueParser.getStringProperty(fieldObj, nameKey);

                        int editMode = SoapValueParser.getIntProperty(fieldObj, editModeKey);

                        // The mode is stored before the template lookup, so fields unknown to the
                        // template still get an entry.
                        fieldModes.put(nameEncoded, editMode);

                        Field field = template.getField(nameEncoded);

                        SoapObject responsesObj = (SoapObject) fieldObj.getProperty(valuesKey);

                        if (field != null && responsesObj != null) {
                            ArrayList<String> values = new ArrayList<String>();
                            int numResponses = responsesObj.getPropertyCount();
                            for (int j = 0 ; j < numResponses ; j++) {
                                // Values that are not primitives fail the cast and are skipped,
                                // keeping the rest.
                                try {
                                    values.add(SoapValueParser.getStringValue((SoapPrimitive) responsesObj.getProperty(j)));
                                } catch (Exception ignored) {

                                }
                            }
                            try {
                                // A field with no readable values gets no entry in fieldValues,
                                // though it keeps its mode.
                                if (values.size() > 0) {
                                    fieldValues.put(nameEncoded, Form.getValueString(field, values));
                                }
                            } catch (Exception exc2) {
                                SystemUtils.Companion.reportException(exc2);
                            }
                        }
                    } catch (Exception exc) {
                        SystemUtils.Companion.reportException(exc);
                    }
                }
            } catch (Exception exc) {
                SystemUtils.Companion.reportException(exc);
            }
        } else {
            // Outside edit mode only the form id is read; message and the maps stay as they were.
            formId = SoapValueParser.getStringProperty(data, "RespuestaConcreta");

        }
    }

    public HashMap<String, Integer> getFieldModes() {
        return fieldModes;
    }

    public int getCode() {
        return code;
    }

    public String getFormId() {
        return formId;
    }

    public String getMessage() {
        return message;
    }

    public String getRequestName() {
        return requestName;
    }

    public HashMap<String, Value<?>> getFieldValues() {
        return fieldValues;
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public void setTemplateId(long templateId) {
        this.templateId = templateId;
    }
}
