/*
 * Holds the result of a special action. BaseResponse reads the code, and for the codes it accepts,
 * parseResponse hands the body to a FormDetailResponse set to edit mode with this result's
 * templateId. The detail's message, made empty when it is null, is copied here, and so are its
 * field values and modes when it has any. For other codes the maps and the message stay empty,
 * unless setMessage was called.
 */
package app.response;

import com.draribex.qmbform.descriptor.Value;

import org.ksoap2.serialization.SoapObject;

import java.util.HashMap;

import app.soap.BaseResponse;

/**
 * The outcome of a special action (accionesEspeciales): the server's code and message and the
 * field values and edit modes it changed, read like an edit-mode form reply against the template.
 */
public class FormResult extends BaseResponse {
    private long templateId;
    private SoapObject response;
    private String message = "";
    private HashMap<String, Value<?>> fieldValues = new HashMap<String, Value<?>>();
    private HashMap<String, Integer> fieldModes = new HashMap<String, Integer>();

    public FormResult() {
    }

    public FormResult(int code) {
        setResultCode(code);
    }

    @Override
    protected void parseResponse(SoapObject data) {
        FormDetailResponse detail = new FormDetailResponse();
        detail.setTemplateId(templateId);
        detail.setEditMode(true);
        detail.handleResponse(data);
        message = detail.getMessage() == null ? "" : detail.getMessage();
        // Values and modes are copied together, and only when the detail found values; otherwise
        // the maps already held are kept.
        if (detail.getFieldValues() != null) {
            fieldValues = detail.getFieldValues();
            fieldModes = detail.getFieldModes();
        }
    }

    public SoapObject getResponse() {
        return response;
    }

    /** Reads the server's reply; templateId must be set first. */
    public void setResponse(SoapObject response) {
        // The raw object is stored before parsing, so getResponse returns it even when
        // handleResponse throws.
        this.response = response;
        handleResponse(response);
    }

    public long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(long templateId) {
        this.templateId = templateId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public HashMap<String, Value<?>> getFieldValues() {
        return fieldValues;
    }

    public HashMap<String, Integer> getFieldModes() {
        return fieldModes;
    }
}
