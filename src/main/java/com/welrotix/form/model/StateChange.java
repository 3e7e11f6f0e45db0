/*
 * A queued request to move a form from startState to endState, kept in the StateChange table and
 * sent to the server. It is built from a stored row, from a live Form (field values are captured
 * only when the form is a server draft), or from explicit values. getFormData reloads the Form
 * from FormTable by id and returns null if it is gone. Otherwise it sends endState as the state
 * and, when values exist, a Campos node. That node comes from generateSoapData, which escapes each
 * string and adds a per-field edit mode taken from the template's read-only flags for drafts, or
 * from the form's stored edition modes otherwise.
 */
package com.welrotix.form.model;

import android.database.Cursor;

import app.repository.TemplateTable;
import app.util.DateUtils;

import com.draribex.qmbform.descriptor.Value;
import com.welrotix.form.db.DatabaseManager;
import com.welrotix.form.db.FormTable;
import com.welrotix.form.ui.helpers.BaseApplication;
import com.welrotix.utilities.ObjectSerializer;
import com.welrotix.utilities.SystemUtils;
import com.welrotix.utilities.TextEscaper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

public class StateChange implements Serializable {
	private static final String TAG = StateChange.class.getSimpleName();
	public static final String TABLE = "StateChange";
	public final static String DATA_FORM_ID = "id";
	public final static String DATA_TEMPLATE_ID = "idPlantilla";
	public final static String DATA_TRANSACTION_ID = "idTransaccion";
	public final static String DATA_NAME = "nombre";
	public final static String DATA_USER_ID = "idUsuario";
	public final static String DATA_FIELDS = "Campos";
	public final static String DATA_SEND_DATE = "fechaEnvio";
	public final static String DATA_START_STATE = "estadoInicio";
	public final static String DATA_END_STATE = "estadoFinal";
	public final static String DATA_STATE = "estado";
	public final static String DATA_IS_READY = "listo";
	private String formId;
	private String transactionId;
	private long templateId;
	private String name;
	private String userId;
	private Date sendDate;
	private HashMap<String, Value<?>> values;
	private boolean ready;
	private int startState;
	private int endState;

	/**
	 * As in FormData, a null fields column or a failed deserialization leaves values as an empty
	 * map, with the error logged. ready is true only when the stored int is 1.
	 */
	public StateChange(Cursor cursor) {
		formId = cursor.getString(cursor.getColumnIndex(DATA_FORM_ID));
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
		startState = cursor.getInt(cursor.getColumnIndex(DATA_START_STATE));
		endState = cursor.getInt(cursor.getColumnIndex(DATA_END_STATE));
		ready = cursor.getInt(cursor.getColumnIndex(DATA_IS_READY)) == 1;
	}


	/**
	 * values is set only when the form's current state is Form.SERVER_DRAFT. Otherwise it stays
	 * null and getFormData omits Campos. tryNow decides whether the change is marked ready
	 * immediately.
	 */
	public StateChange(Form form, int endState, boolean tryNow) {
		formId = form.getId();
		templateId = form.getTemplateId();
		transactionId = form.getTransactionId();
		name = form.getName();
		userId = BaseApplication.formEngine.getUser().getId();
		sendDate = new Date();
		startState = form.getState();
		this.endState = endState;
		if(startState == Form.SERVER_DRAFT){
			values = form.getValues();
		}
		ready = tryNow;
	}

	public StateChange(String formId, long templateId, String transactionId, String name, String userId, Date sendDate,
		HashMap<String,Value<?>> values, int startState, int endState, boolean ready) {
		this.formId = formId;
		this.templateId = templateId;
		this.transactionId = transactionId;
		this.name = name;
		this.userId = userId;
		this.sendDate = sendDate;
		this.values = values;
		this.startState = startState;
		this.endState = endState;
		this.ready = ready;
	}

	/**
	 * Requires values to be non-null and a template to exist for the given id. The form supplies
	 * both the draft flag and the edition-mode map used for every field.
	 */
	public SoapObject generateSoapData(Long templateId, Form form)  {
		Template template = TemplateTable.getTemplateById(DatabaseManager.getInstance().getDatabase(),
				templateId);
		SoapObject fields = new SoapObject();
		HashMap<String,Integer> editionModes = form.getEditionModes();

		for (String fieldName : values.keySet()) {
			SoapObject field = new SoapObject();
			field.addProperty(DATA_NAME, fieldName);
			SoapObject fieldValues = new SoapObject();
			Value value = values.get(fieldName);
			Field source = template.getField(fieldName);
			ArrayList<String> fieldStrings = Form.getStringValue(source, value);
			// Unlike FormData, each string is escaped with TextEscaper before it is added.
			for (String strValue : fieldStrings) {
				if (strValue != null && !strValue.equals(""))
					fieldValues.addProperty("string", TextEscaper.Companion.escape(strValue));
			}
			// EDITABLE is the fallback. It remains if the lookup throws, for example when the
			// template has no such field in draft mode, or when editionModes has no entry and
			// unboxing the null Integer to int throws NullPointerException.
			int editMode = Form.EDITABLE;
			try{
				if(form.isDraft()){
					editMode = (!source.isReadOnly())?Form.EDITABLE:Form.NOT_EDITABLE;
				}else{
					editMode = editionModes.get(fieldName);
				}
			}catch(Exception e){
				SystemUtils.Companion.logWarning("Error al recuperar el modo de edicion", e);
			}
			field.addProperty("ModoEdicion", editMode);
			field.addProperty("valores", fieldValues);
			// Fields with no non-empty strings are dropped, along with their edit mode.
			if(fieldValues.getPropertyCount() > 0)
				fields.addProperty("Campo", field);
		}

		return fields;
	}

	public HashMap<String, Value<?>> getData() {
		return values;
	}

	public int getEndState() {
		return endState;
	}

	public SoapObject getFormData() {
		SoapObject formDataSoap = new SoapObject("http://soap-service.example/", "form");
		// The form is reloaded at send time, so the draft check reflects the current database
		// state. A null return when the form no longer exists must be handled by callers.
		Form form = FormTable.getForm(DatabaseManager.getInstance().getDatabase(), formId);
		if(form != null) {
			// Draft forms are sent with id "-1" instead of their stored id.
			formDataSoap.addProperty(DATA_FORM_ID, (form.isDraft()) ? "-1" : formId);
			formDataSoap.addProperty(DATA_TRANSACTION_ID, transactionId);
			formDataSoap.addProperty(DATA_TEMPLATE_ID, templateId);
			formDataSoap.addProperty(DATA_NAME, name);
			formDataSoap.addProperty(DATA_USER_ID, userId);
			formDataSoap.addProperty(DATA_SEND_DATE, DateUtils.formatDate(sendDate));
			// Only the target state is sent; startState does not appear in the payload.
			formDataSoap.addProperty(DATA_STATE, endState);
			if (values != null)
				formDataSoap.addProperty(DATA_FIELDS, generateSoapData(templateId, form));
			return formDataSoap;
		} else return null;
	}

	public String getFormId() {
		return formId;
	}

	public String getName() {
		return name;
	}

	public Date getSendDate() {
		return sendDate;
	}

	public int getStartState() {
		return startState;
	}

	public long getTemplateId() { return templateId; }

	public String getTransactionId() { return transactionId; }

	public String getUserId() {
		return userId;
	}

	public boolean isReady() {
		return ready;
	}

	/**
	 * Readiness can only be switched on here.
	 */
	public void setReady() {
		this.ready = true;
	}

	/**
	 * The start state can be changed after construction, for example to follow the form's current
	 * state.
	 */
	public void setStartState(int startState) { this.startState = startState; }
}
