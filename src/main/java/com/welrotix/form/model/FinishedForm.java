/*
 * Holds a form that has already been sent. It can be filled from a local database row, from
 * explicit values, or from a server SOAP response. The SOAP path sets uniqueId to an empty string,
 * while the other constructors take it from their source. The nested sorter orders these forms by
 * id, read as a number.
 */
package com.welrotix.form.model;

import android.database.Cursor;

import app.util.DateUtils;
import app.util.SoapValueParser;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;

import org.ksoap2.serialization.SoapObject;

public class FinishedForm implements Serializable {
	public static final String DATA_DATE = "fechaEnvio";
	public static final String DATA_ID = "id";
	public static final String DATA_EXTERNAL_ID= "idExterno";
	public static final String DATA_TEMPLATE_ID = "idPlantilla";
	public static final String DATA_NAME = "nombre";
	public static final String DATA_UNIQUE_ID = "idUnico";
	public static final String TABLE = "FinishedForm";
	private static final String TAG = FinishedForm.class.getSimpleName();

	private String id;
	private Date sendDate;
	private String name;
	private long templateId;
	private String externalId;
	private String uniqueId;

	public FinishedForm() {

	}

	/**
	 * The send date is stored as text and turned back into a Date by DateUtils.parseDate. The
	 * other columns are read by name as stored.
	 */
	public FinishedForm(Cursor cursor) {
		id = cursor.getString(cursor.getColumnIndex(DATA_ID));
		templateId = cursor.getLong(cursor.getColumnIndex(DATA_TEMPLATE_ID));
		name = cursor.getString(cursor.getColumnIndex(DATA_NAME));
		sendDate = DateUtils.parseDate(cursor.getString(cursor.getColumnIndex(DATA_DATE)));
		externalId = cursor.getString(cursor.getColumnIndex(DATA_EXTERNAL_ID));
		uniqueId = cursor.getString(cursor.getColumnIndex(DATA_UNIQUE_ID));
	}

	public FinishedForm(String formId, long templateId, String name, Date sendDate, String externalId, String uniqueId) {
		this.id = formId;
		this.templateId = templateId;
		this.name = name;
		this.sendDate = sendDate;
		this.externalId = externalId;
		this.uniqueId = uniqueId;
	}

	/**
	 * The response is not read for a unique id, so uniqueId is always empty here. The send date
	 * and template id come from SoapValueParser's typed getters.
	 */
	public FinishedForm(SoapObject src) {
		id =  SoapValueParser.getStringProperty(src, DATA_ID);
		templateId = SoapValueParser.getLongProperty(src, DATA_TEMPLATE_ID);
		name =  SoapValueParser.getStringProperty(src, DATA_NAME);
		sendDate = SoapValueParser.getDateProperty(src, DATA_DATE);
		externalId =  SoapValueParser.getStringProperty(src, DATA_EXTERNAL_ID);
		uniqueId = "";
	}

	public String getExternalId() {
		return externalId;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Date getSendDate() {
		return sendDate;
	}

	public long getTemplateId() {
		return templateId;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	/**
	 * The comparator is raw, so passing anything other than FinishedForm throws
	 * ClassCastException. Ids must be numeric strings, or Long.parseLong throws
	 * NumberFormatException. Comparing numerically puts "9" before "10", where text comparison
	 * would not.
	 */
	public static class FinishedFormSorter implements Comparator {
		@Override
		public int compare(Object o1, Object o2) {
			FinishedForm form1 = (FinishedForm) o1;
			FinishedForm form2 = (FinishedForm) o2;
			long id1 = Long.parseLong(form1.getId());
			long id2 = Long.parseLong(form2.getId());

			// An explicit three-way comparison returns only -1, 0 or 1. This avoids the overflow
			// that subtracting two longs and casting to int could cause.
			return (id1 < id2) ? -1 : ((id1 == id2) ? 0 : 1);
		}
	}
}
