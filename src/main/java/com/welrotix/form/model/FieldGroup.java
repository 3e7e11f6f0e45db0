package com.welrotix.form.model;

import android.database.Cursor;

import com.welrotix.utilities.ObjectSerializer;
import com.welrotix.utilities.SystemUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Representa un grupo de campos del formulario.
 */
public class FieldGroup implements Serializable {

    //region Constantes

    /**
     * Constante que contiene un log tag para generar mensajes por ella.
     */
    private static final String TAG = FieldGroup.class.getSimpleName();

    /**
     * Constante que contiene el nombre de la tabla de este modelo en la base de datos de la app.
     */
    public static final String TABLE = "Grupo";

    /**
     * Constantes que contienen el nombre del identificador de las columnas de la tabla.
     */
    public static final String DATA_ID = "Id";
    public static final String DATA_TEMPLATE_ID = "IdPlantilla";
    public static final String DATA_NAME = "Nombre";
    public static final String DATA_MAX_REPETITIONS = "MaxRepeticiones";
    public static final String DATA_DEFINITION = "Campos";

    /**
     * Constante para indicar que no hay repeticiones.
     */
    public static final int NO_REPETITIONS = 0;

    //endregion

    //region Vars

    /**
     * Identificador del grupo de campos.
     */
    private long id;

    /**
     * Identificador del formulario al que pertenece el grupo de campos.
     */
    private long templateId;

    /**
     * Nombre del grupo de campos.
     */
    private String name;

    /**
     * Número máximo de repeticiones.
     */
    private int maxRepetitions;

    /**
     * Lista de campos del grupo.
     */
    private ArrayList<Field> fields;

    //endregion

    //region Constructor

    public FieldGroup(long id, long templateId) {
        this.id = id;
        this.templateId = templateId;
        name = "";
        maxRepetitions = NO_REPETITIONS;
        fields = new ArrayList<Field>();
    }

    public FieldGroup(long id, long templateId, String name, int maxRepetitions) {
        this.id = id;
        this.templateId = templateId;
        this.name = name;
        this.maxRepetitions = maxRepetitions;
        fields = new ArrayList<Field>();
    }

    /**
     * If the stored definition fails to deserialize, the error is logged and fields starts empty.
     */
    public FieldGroup(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndex(DATA_ID));
        templateId = cursor.getLong(cursor.getColumnIndex(DATA_TEMPLATE_ID));
        name = cursor.getString(cursor.getColumnIndex(DATA_NAME));
        maxRepetitions = cursor.getInt(cursor.getColumnIndex(DATA_MAX_REPETITIONS));
        try {
            fields = (ArrayList<Field>) ObjectSerializer.deserialize(cursor.getString(cursor.getColumnIndex(DATA_DEFINITION)));
        } catch (Exception e) {
            SystemUtils.Companion.logException(e);
            fields = new ArrayList<Field>();
        }

    }

    //endregion

    //region Methods

    public void addField(Field field) {
        fields.add(field);
    }

    /**
     * Linear scan; returns the first field with that exact name, or null if none matches.
     */
    public Field getField(String name) {
        for (Field field : fields) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        return null;
    }

    public ArrayList<String> getFieldNames() {
        ArrayList<String> fieldsNames = new ArrayList<String>();
        ArrayList<Field> firstLineFields = getFieldsByLine(0);
        for (Field field : firstLineFields) {
            fieldsNames.add(field.getNameWithoutNumber());
        }
        return fieldsNames;
    }

    public ArrayList<Field> getFields() {
        return fields;
    }

    /**
     * The line comes from each field's name suffix. Passing -1 collects the fields whose names
     * have no numeric suffix.
     */
    public ArrayList<Field> getFieldsByLine(int lineNumber) {
        ArrayList<Field> fieldsByLine = new ArrayList<Field>();
        for (Field field : fields) {
            if (field.getLineNumber() == lineNumber) {
                fieldsByLine.add(field);
            }
        }
        return fieldsByLine;
    }

    public long getId() {
        return id;
    }

    public int getMaxRepetitions() {
        return maxRepetitions;
    }

    public String getName() {
        return name;
    }

    public long getTemplateId() {
        return templateId;
    }

    /**
     * The given list is stored itself, and getFields returns that same live list, so changes on
     * either side show in the other.
     */
    public void setFields(ArrayList<Field> fields) {
        this.fields = fields;
    }

    public void setMaxRepetitions(int maxRepetitions) {
        this.maxRepetitions = maxRepetitions;
    }

    /**
     * Sorts in place by order; ties keep their insertion order.
     */
    public void sortFields() {
        Collections.sort(fields, new Field.FieldSorter());
    }

    @Override
    public String toString() {
        return name;
    }

    //endregion
}
