/*
 * Snapshot of a form's header and field values, kept in the FormData table and sent to the server.
 * It is built either from a stored row, where values are deserialized from the text in the fields
 * column, or from a live Form, where the user id comes from the form engine and the send date is
 * the current time. getFormData builds the SOAP request. Its Campos node comes from
 * generateSoapData, which loads the template by id and turns each value into strings through
 * Form.getStringValue. ready separates a final send from a draft.
 */
package com.welrotix.form.model;

import android.database.Cursor;

import app.repository.TemplateTable;
import app.util.DateUtils;

import com.draribex.qmbform.descriptor.Value;
import com.welrotix.form.db.DatabaseManager;
import com.welrotix.form.ui.helpers.BaseApplication;
import com.welrotix.utilities.ObjectSerializer;
import com.welrotix.utilities.SystemUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

public class FormData implements Serializable {
	private static final String TAG = FormData.class.getSimpleName();
	public static final String TABLE = "FormData";
	public final static String DATA_FORM_ID = "id";
	public final static String DATA_TEMPLATE_ID = "idPlantilla";
	public final static String DATA_TRANSACTION_ID = "idTransaccion";
	public final static String DATA_NAME = "nombre";
	public final static String DATA_USER_ID = "idUsuario";
	public final static String DATA_FIELDS = "Campos";
	public final static String DATA_SEND_DATE = "fechaEnvio";
	public static final String DATA_IS_READY = "ready";
	public static final String DATA_STATE = "estado";
	public static final String DATA_INTERNAL_STATE = "internalState";


	private String formId;
	private long templateId;
	private String transactionId;
	private String name;
	private String userId;
	private Date sendDate;
	private HashMap<String, Value<?>> values;
	private boolean ready;
	private int state;
	private int internalState;

	/**
	 * If the fields column is null or deserialization fails, the error is logged and values stays
	 * an empty map. getFormData then still sends an empty Campos node instead of omitting it.
	 */
	public FormData(Cursor cursor) {
		formId = cursor.getString(cursor.getColumnIndex(DATA_FORM_ID));
		state = cursor.getInt(cursor.getColumnIndex(DATA_STATE));
		internalState = cursor.getInt(cursor.getColumnIndex(DATA_INTERNAL_STATE));
		templateId = cursor.getLong(cursor.getColumnIndex(DATA_TEMPLATE_ID));
		transactionId = cursor.getString(cursor.getColumnIndex(DATA_TRANSACTION_ID));
		name = cursor.getString(cursor.getColumnIndex(DATA_NAME));
		userId = cursor.getString(cursor.getColumnIndex(DATA_USER_ID));
		sendDate = DateUtils.parseDate(cursor.getString(cursor.getColumnIndex(DATA_SEND_DATE)));
		values = new HashMap<String, Value<?>>();
		String valuesString = cursor.getString(cursor.getColumnIndex(DATA_FIELDS));
		if(valuesString != null){
			try {
				values = (HashMap<String, Value<?>>) ObjectSerializer.deserialize(valuesString);
			} catch (Exception e) {
				SystemUtils.Companion.logError(e);
			}
		}
		ready = cursor.getInt(cursor.getColumnIndex(DATA_IS_READY)) == 1;
	}

	/**
	 * When includeValues is false, values stays null and getFormData leaves Campos out entirely.
	 * ready is the inverse of isDraft, and the send date is set to the moment of construction.
	 */
	public FormData(Form form, boolean isDraft, boolean includeValues, int internalState) {
		formId = form.getId();
		state = form.getState();
		this.internalState = internalState;
		templateId = form.getTemplateId();
		transactionId = form.getTransactionId();
		name = form.getName();
		userId = BaseApplication.formEngine.getUser().getId();
		sendDate = new Date();
		if(includeValues){
			values = form.getValues();
		}
		ready = !isDraft;
	}

	/**
	 * Requires values to be non-null and a template to exist for the id. The parameter shadows the
	 * field, but getFormData passes the field's own value. Each field becomes its name plus a
	 * "valores" list of non-empty strings. For example, if field a yields ["x"] and field b yields
	 * [""], only a is sent.
	 */
	public SoapObject generateSoapData(Long templateId)  {
		Template template = TemplateTable.getTemplateById(DatabaseManager.getInstance().getDatabase(),
				templateId);
		SoapObject fields = new SoapObject();

		for (String fieldName : values.keySet()) {
			SoapObject field = new SoapObject();
			field.addProperty(DATA_NAME, fieldName);
			SoapObject fieldValues = new SoapObject();
			Value value = values.get(fieldName);
			Field source = template.getField(fieldName);
			ArrayList<String> fieldStrings = Form.getStringValue(source, value);
			for (String strValue : fieldStrings) {
				if (strValue != null && !strValue.equals(""))
					fieldValues.addProperty("string", strValue);
			}
			field.addProperty("valores", fieldValues);
			// Fields whose strings are all null or empty are dropped, including their name node.
			if(fieldValues.getPropertyCount() > 0)
				fields.addProperty("Campo", field);
		}

		return fields;
	}

	public HashMap<String, Value<?>> getData() {
		return values;
	}

	public SoapObject getFormData() {
		SoapObject formDataSoap = new SoapObject("http://soap-service.example/", "form");
		// A locally new form is sent with id "-1" rather than its local formId. Any other internal
		// state sends the stored id.
		formDataSoap.addProperty(DATA_FORM_ID, (internalState == Form.NEW)?"-1":formId);
		formDataSoap.addProperty(DATA_TEMPLATE_ID, templateId);
		formDataSoap.addProperty(DATA_TRANSACTION_ID, transactionId);
		formDataSoap.addProperty(DATA_NAME, name);
		formDataSoap.addProperty(DATA_USER_ID, userId);
		// The date is sent as text formatted by DateUtils, matching how the cursor constructor
		// parses it back.
		formDataSoap.addProperty(DATA_SEND_DATE, DateUtils.formatDate(sendDate));
		formDataSoap.addProperty(DATA_STATE, state);
		if(values != null)
			formDataSoap.addProperty(DATA_FIELDS, generateSoapData(templateId));
		return formDataSoap;
	}

	public String getFormId() {
		return formId;
	}

	public int getInternalState() {
		return internalState;
	}

	public String getName() {
		return name;
	}

	public Date getSendDate() {
		return sendDate;
	}

	public int getState() {
		return state;
	}

	public long getTemplateId() { return templateId; }

	public String getTransactionId() { return transactionId; }

	public String getUserId() {
		return userId;
	}

	public boolean isReady() {
		return ready;
	}

	public void setInternalState(int internalState) { this.internalState = internalState; }

	/**
	 * Readiness can only be switched on; nothing here clears it again.
	 */
	public void setReady() {
		this.ready = true;
	}
}
