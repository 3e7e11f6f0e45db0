/*
 * Models one attachment file tied to a form field, built either from a database row or from a form
 * id, field name and file name. The file name is resolved through FormStorage to a storage path,
 * and that path is used both to delete the file and to read it as Base64 for upload. getFileData
 * packs the form id, file name, Base64 content, end state and a last-attachment flag into a SOAP
 * object. The flag is queried from PhotoTable at call time. New instances start with end state 1
 * and not ready.
 */
package com.welrotix.form.model;

import android.database.Cursor;

import app.repository.PhotoTable;
import app.util.FormStorage;

import com.welrotix.form.db.DatabaseManager;
import com.welrotix.utilities.FileUtils;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

public class File implements Serializable {
	public static final String DATA_FORM_ID = "idFormulario";
	public static final String DATA_FIELD_NAME = "nombreCampo";
	public static final String DATA_FILE_NAME = "nombreAdjunto";
	public static final String DATA_LAST_FILE = "esUltimoAdjunto";
	public static final String DATA_END_STATE = "idEstadoDestino";
	public static final String DATA_IS_READY = "listo";
	public static final String DATA_DATA = "datos";
	public static final String TABLE = "Photo";
	public static final String TAG = File.class.getSimpleName();

	private String formId;
	private String fieldName;
	private String fileName;
	private int endState;
	private boolean ready;

	/**
	 * Columns are read by name. If reading the end-state column throws, it falls back to 1, the
	 * same default as the name-based constructor. ready is true only when the stored int is
	 * exactly 1, so 0 or 2 both give false.
	 */
	public File(Cursor cursor) {
		formId = cursor.getString(cursor.getColumnIndex(DATA_FORM_ID));
		fieldName = cursor.getString(cursor.getColumnIndex(DATA_FIELD_NAME));
		fileName = cursor.getString(cursor.getColumnIndex(DATA_FILE_NAME));
		try{
			endState = cursor.getInt(cursor.getColumnIndex(DATA_END_STATE));
		}catch(Exception e){
			endState = 1;
		}
		ready = cursor.getInt(cursor.getColumnIndex(DATA_IS_READY)) == 1;
	}

	public File(String formId, String fieldName, String fileName) {
		this.formId = formId;
		this.fieldName = fieldName;
		this.fileName = fileName;
		endState = 1;
		ready = false;
	}

	/**
	 * The file on disk is removed before the database row. The returned value comes only from the
	 * row deletion, so the outcome of the file deletion does not affect it.
	 */
	public boolean delete(){
		// Borra el archivo del directorio de datos
		String filePath = getFilePath();
		FileUtils.Companion.deleteFile(filePath);
		// Borra el registro de la base de datos
		return PhotoTable.deleteByFile(DatabaseManager.getInstance().getDatabase(), this);
	}

	public int getEndState() {
		return endState;
	}

	public String getFieldName() {
		return fieldName;
	}

	/**
	 * The whole file is read into memory as a Base64 string before being added to the payload.
	 */
	public SoapObject getFileData() {
		SoapObject file = new SoapObject("http://soap-service.example/", "form");
		file.addProperty(DATA_FORM_ID, formId);
		file.addProperty(DATA_FILE_NAME, fileName);
		String imgPath = FormStorage.Companion.getCompanyFilePath(fileName);
		String imgAsBase64 = FileUtils.Companion.readFileAsBase64(imgPath);
		file.addProperty(DATA_DATA, imgAsBase64);
		// The flag reflects PhotoTable's state for the whole form when this is called, not this
		// object's ready field. It is sent as the text "true" or "false" rather than as a boolean.
		String isLastPicture = PhotoTable.isFormReady(DatabaseManager.getInstance().getDatabase(),
		                                              formId) ? "true" : "false";
		file.addProperty(DATA_END_STATE, endState);
		file.addProperty(DATA_LAST_FILE, isLastPicture);
		return file;
	}

	public String getFileName() {
		return fileName;
	}

	public String getFilePath() {
		return FormStorage.Companion.getCompanyFilePath(fileName);
	}

	public String getFormId() {
		return formId;
	}

	public boolean isReady() {
		return ready;
	}

	public void setEndState(int endState) {
		this.endState = endState;
	}

	public void setIsReady(boolean ready) { this.ready = ready; }

	@Override
	public String toString() {
		// For example, field "sign" with file "a.jpg" gives "sign_a.jpg".
		return fieldName + "_" + fileName;
	}

}
