/*
 * Holds one form template and builds it either from a stored database row or from a SOAP response.
 * In a stored row the field, section, app-jump and condition collections are serialized strings;
 * in a response they are parsed from nested objects. Both paths fill the same fields, which the
 * query methods then read: field lookup by name, grouping of conditions by field or by
 * destination, detection of signature fields, and the map from calculated fields to the fields
 * their expressions reference. processDraftTemplates reconciles a fresh list with the stored
 * copies through TemplateTable, and TemplateSorter orders templates by id.
 */
package com.welrotix.form.model;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.welrotix.form.R;
import com.welrotix.form.db.DatabaseManager;
import com.welrotix.utilities.SystemUtils;
import com.welrotix.utilities.ObjectSerializer;

import app.repository.TemplateTable;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

import org.ksoap2.serialization.SoapObject;

import app.util.DateUtils;
import app.util.SoapValueParser;
import app.util.RegexUtils;

public class Template implements Serializable {

    /**
     * Database table name. The DATA_ keys below are column names for the Cursor constructor and
     * property names for the SOAP constructor, with three exceptions: DATA_STATE_ID and
     * DATA_DESTINATION_APP are read only inside each app-jump entry, and DATA_FAVOURITE only from
     * a row.
     */
    public static final String TABLE = "Template"; //$NON-NLS-1$

    public static final String DATA_ID = "id"; //$NON-NLS-1$
    public static final String DATA_NAME = "nombre"; //$NON-NLS-1$
    public static final String DATA_DESCRIPTION = "descripcion"; //$NON-NLS-1$
    public static final String DATA_DEFINITION = "campos"; //$NON-NLS-1$
    public static final String DATA_SECTIONS = "secciones"; //$NON-NLS-1$
    public static final String DATA_WATERMARK = "marcaAgua"; //$NON-NLS-1$
    public static final String DATA_ACTIVE = "activo"; //$NON-NLS-1$
    public static final String DATA_ORIGIN_ID = "idOrigen"; //$NON-NLS-1$
    public static final String DATA_VERSION = "version"; //$NON-NLS-1$
    public static final String DATA_APP_JUMPS = "pasoApps"; //$NON-NLS-1$
    public static final String DATA_CONDITIONS = "Condicionales"; //$NON-NLS-1$
    public static final String DATA_FAVOURITE = "favourite"; //$NON-NLS-1$
    public static final String DATA_SHOW_NEW_FORM_SCREEN = "mostrarPantallaNombreFichero"; //$NON-NLS-1$
    public static final String DATA_STATE_ID = "idEstado"; //$NON-NLS-1$
    public static final String DATA_DESTINATION_APP = "appDestino"; //$NON-NLS-1$
    public static final String DATA_DATE = "fecha"; //$NON-NLS-1$
    /**
     * Feeds hasSpecialActions; both constructors guard its read, so a missing column or property
     * leaves the flag false.
     */
    public static final String DATA_SPECIAL_ACTIONS = "esOnline"; //$NON-NLS-1$

    private static final String TAG = Template.class.getSimpleName();

    private long id;
    private String name;
    private String description;
    private ArrayList<Field> fields;
    private ArrayList<FieldCondition> fieldConditions;
    private ArrayList<Section> sections;
    /**
     * Maps a state id to a destination app id, as filled by the SOAP constructor; getAppJump
     * returns -1 for an absent key.
     */
    private Hashtable<Integer, Integer> appJumps;
    /**
     * Base64 text of an image; getBitmapWatermark decodes it and setDefaultImage replaces it.
     */
    private String watermark;
    private Date date;
    private boolean active;
    private long originId;
    private int version;
    private boolean favourite;
    private boolean showNewFormScreen;
    private boolean hasSpecialActions;

    /**
     * Starts with empty collections and favourite off; fields, sections and conditions are not
     * filled by this constructor.
     */
    public Template(long id, String name, String description, Date date, boolean active, String watermark, long originId, int version, boolean showNewFormScreen, boolean hasSpecialActions) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.date = date;
        this.active = active;
        this.watermark = watermark;
        this.originId = originId;
        this.version = version;
        this.fields = new ArrayList<>();
        this.sections = new ArrayList<>();
        this.appJumps = new Hashtable<>();
        this.favourite = false;
        this.showNewFormScreen = showNewFormScreen;
        this.hasSpecialActions = hasSpecialActions;
        this.fieldConditions = new ArrayList<>();
    }

    /**
     * Reads the row the caller has positioned the cursor on. Boolean columns are integers where
     * only 1 counts as true. Each serialized collection is restored in its own try, so one
     * unreadable column does not stop the others. On failure only the condition list is replaced
     * by an empty list; the other three stay unset.
     */
    public Template(Cursor data) {
        this.id = data.getLong(data.getColumnIndex(DATA_ID));
        this.name = data.getString(data.getColumnIndex(DATA_NAME));
        this.description = data.getString(data.getColumnIndex(DATA_DESCRIPTION));
        this.date = DateUtils.parseDate(data.getString(data.getColumnIndex(DATA_DATE)));
        this.active = data.getInt(data.getColumnIndex(DATA_ACTIVE)) == 1;
        this.watermark = data.getString(data.getColumnIndex(DATA_WATERMARK));
        this.originId = data.getLong(data.getColumnIndex(DATA_ORIGIN_ID));
        this.version = data.getInt(data.getColumnIndex(DATA_VERSION));

        try {
            this.fields = (ArrayList<Field>) ObjectSerializer.deserialize(data.getString(data.getColumnIndex(DATA_DEFINITION)));
        } catch (Exception e) {
            SystemUtils.Companion.logThrowable(e);
        }
        try {
            this.sections = (ArrayList<Section>) ObjectSerializer.deserialize(data.getString(data.getColumnIndex(DATA_SECTIONS)));
        } catch (Exception e) {
            SystemUtils.Companion.logThrowable(e);
        }
        try {
            this.appJumps = (Hashtable<Integer, Integer>) ObjectSerializer.deserialize(data.getString(data.getColumnIndex(DATA_APP_JUMPS)));
        } catch (Exception e) {
            SystemUtils.Companion.logThrowable(e);
        }
        try {
            this.fieldConditions = (ArrayList<FieldCondition>) ObjectSerializer.deserialize(data.getString(data.getColumnIndex(DATA_CONDITIONS)));
        } catch (Exception e) {
            SystemUtils.Companion.logThrowable(e);
            this.fieldConditions = new ArrayList<>();
        }
        this.favourite = data.getInt(data.getColumnIndex(DATA_FAVOURITE)) == 1;
        this.showNewFormScreen = data.getInt(data.getColumnIndex(DATA_SHOW_NEW_FORM_SCREEN)) == 1;
        int hasSpecialActionsValue = 0;
        try {
            // getColumnIndex gives -1 for a missing column, so getInt throws, the catch runs and
            // the value stays 0, meaning false.
            hasSpecialActionsValue = data.getInt(data.getColumnIndex(DATA_SPECIAL_ACTIONS));
        } catch (Exception e) {
            SystemUtils.Companion.logThrowable(e);
        }
        this.hasSpecialActions = hasSpecialActionsValue == 1;
    }

    /**
     * Creates the four collections before any nested parsing, so entries added before an exception
     * in the try block are kept. Sections are sorted first, then the fields of every group of
     * every section are flattened into one list, so fields is derived from the sections rather
     * than read as its own property. Favourite is never read from the response and starts false.
     */
    public Template(SoapObject data) {
        this.id = SoapValueParser.getLongProperty(data, DATA_ID);
        this.name = SoapValueParser.getStringProperty(data, DATA_NAME);
        this.description = SoapValueParser.getStringProperty(data, DATA_DESCRIPTION);
        this.date = SoapValueParser.getDateProperty(data, DATA_DATE);
        // Boolean.valueOf yields true only for the text true in any letter case; any other text,
        // empty or null, gives false.
        this.active = Boolean.valueOf(data.getPropertyAsString(DATA_ACTIVE));
        this.originId = SoapValueParser.getLongProperty(data, DATA_ORIGIN_ID);
        this.version = SoapValueParser.getIntProperty(data, DATA_VERSION);

        try {
            this.sections = new ArrayList<>();
            this.fields = new ArrayList<>();
            this.appJumps = new Hashtable<>();
            this.fieldConditions = new ArrayList<>();

            SoapObject sectionsSoap = ((SoapObject) data.getProperty(DATA_SECTIONS));

            for (int i = 0; i < sectionsSoap.getPropertyCount(); i++) {
                this.sections.add(new Section((SoapObject) sectionsSoap.getProperty(i)));
            }

            Collections.sort(this.sections, new Section.SectionSorter());

            for (Section section : this.sections) {
                for (FieldGroup fieldGroup : section.getFieldGroups()) {
                    this.fields.addAll(fieldGroup.getFields());
                }
            }

            // Sorting after flattening puts fields in FieldSorter order across all sections, not
            // in section order.
            Collections.sort(this.fields, new Field.FieldSorter());

            SoapObject appJumpsSoap = ((SoapObject) data.getProperty(DATA_APP_JUMPS));

            for (int i = 0; i < appJumpsSoap.getPropertyCount(); i++) {
                SoapObject componentData = (SoapObject) appJumpsSoap.getProperty(i);

                int stateId = SoapValueParser.getIntProperty(componentData, DATA_STATE_ID);
                int appId = SoapValueParser.getIntProperty(componentData, DATA_DESTINATION_APP);

                // A repeated state id keeps the last destination app read.
                appJumps.put(stateId, appId);
            }

            SoapObject conditionsSoap = ((SoapObject) data.getProperty(DATA_CONDITIONS));

            for (int i = 0; i < conditionsSoap.getPropertyCount(); i++) {
                SoapObject fieldConditionData = ((SoapObject) conditionsSoap.getProperty(i));
                this.fieldConditions.add(new FieldCondition(fieldConditionData));
            }

        } catch (Exception e) {
            SystemUtils.Companion.logThrowable(e);
        }

        this.watermark = SoapValueParser.getStringProperty(data, DATA_WATERMARK);
        this.showNewFormScreen = Boolean.valueOf(data.getPropertyAsString(DATA_SHOW_NEW_FORM_SCREEN));
        this.hasSpecialActions = false;
        try {
            // Uses the safe getter plus a catch, so a response without this property ends up
            // false.
            this.hasSpecialActions = Boolean.valueOf(data.getPropertySafelyAsString(DATA_SPECIAL_ACTIONS));
        } catch (Exception e) {
            //EMPTY
        }
        this.favourite = false;
    }


    /**
     * Sets each template's active flag from the stored template with the same id, or to false when
     * none is stored. It returns the same objects, in input order, in a new list. The input
     * templates are changed in place, and each one costs one database lookup.
     */
    public static ArrayList<Template> processDraftTemplates(ArrayList<Template> templates) {
        ArrayList<Template> processedList = new ArrayList<>();

        for (Template template : templates) {
            Template draftTemplate = TemplateTable.getTemplateById(DatabaseManager.getInstance().getDatabase(), template.getId());
            if (draftTemplate != null) {
                template.setActive(draftTemplate.isActive());
            } else {
                template.setActive(false);
            }
            processedList.add(template);
        }

        return processedList;
    }

    /**
     * Looks the argument up as a key of appJumps. For example, with {3→7}, getAppJump(3) is 7 and
     * getAppJump(4) is -1.
     */
    public int getAppJump(int appId) {
        return this.appJumps.containsKey(appId) ? appJumps.get(appId) : -1;
    }

    public Hashtable<Integer, Integer> getAppJumps() {
        return appJumps;
    }

    /**
     * Returns null when the text is null, is not valid Base64, or does not decode to an image.
     * Decoding errors are caught, and BitmapFactory gives null for bytes it cannot read.
     */
    public Bitmap getBitmapWatermark() {
        Bitmap bitmap = null;
        try {
            byte[] decodedString = Base64.decode(watermark, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        } catch (Exception e) {
            //EMPTY
        }
        return bitmap;
    }

    public Date getDate() {
        return date;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Linear scan returning the first field whose name matches exactly, or null;
     * getFieldsInCalculations uses it to keep only references to existing fields.
     */
    public Field getField(String name) {
        for (Field f : fields) {
            if (f.getName().equals(name)) {
                return f;
            }
        }
        return null;
    }

    public ArrayList<FieldCondition> getFieldConditions() {
        return this.fieldConditions;
    }

    public ArrayList<Field> getFields() {
        return fields;
    }

    /**
     * Builds a map from each referenced field name to the calculated fields whose expressions
     * mention it, so a change to one field can be traced to the calculations that depend on it. A
     * calculated field is added once per mention, so naming the same field twice adds it twice
     * under that key.
     */
    public ListMultimap<String, Field> getFieldsInCalculations() {
        ListMultimap<String, Field> relations = ArrayListMultimap.create();

        for (Field field : fields) {
            // A field with this name is forced to CALC and given a fixed expression. The
            // expression adds two terms, for indexes 0 and 1, each multiplying three referenced
            // fields with the third applied as a percentage reduction. This changes the field
            // object itself, so the change persists after the call.
            if (field.getName().equals("total_mo")) {
                field.setType(Field.CALC);
                field.setRegularExpresion("({{Campo[cantidad_mo.0]}}*{{Campo[precio_unitario_mo.0]}}*(1-{{Campo[descuento_mo.0]}}/100))+({{Campo[cantidad_mo.1]}}*{{Campo[precio_unitario_mo.1]}}*(1-{{Campo[descuento_mo.1]}}/100))");

            }

            if (field.getType() == Field.CALC) {
                String expresion = field.getRegularExpresion();
                // Each match is one {{...}} token with one or more bracketed parts, for example
                // {{Campo[cantidad_mo.0]}}.
                for (kotlin.text.MatchResult fieldName : RegexUtils.findMatches(expresion, "\\{\\{\\w*[\\[[\\w\\.]+\\]]+\\}\\}")) {
                    String fieldNameValue = fieldName.getValue();
                    fieldNameValue = fieldNameValue.replace("{{", "").replace("}}", "");
                    // Only tokens starting with Campo become relations. In the example, removing
                    // the braces gives Campo[cantidad_mo.0], and then removing Campo and the
                    // brackets gives cantidad_mo.0.
                    if (fieldNameValue.startsWith("Campo")) { //TODO: check this in order to include other fields out of Campo[] scope
                        fieldNameValue = fieldNameValue.replace("Campo", "").replace("[", "").replace("]", "");
                        // Names not found among this template's fields are dropped.
                        if (getField(fieldNameValue) != null) {
                            relations.put(fieldNameValue, field);
                        }
                    }
                }
            }
        }
        return relations;
    }

    public String getFormExpression() {
        return "";
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getOriginId() {
        return originId;
    }

    /**
     * Groups conditions by the field they belong to, keeping list order within each key; a null
     * condition list gives an empty map.
     */
    public ListMultimap<String, FieldCondition> getProcessedFieldConditions() {
        ListMultimap<String, FieldCondition> processedConditions = ArrayListMultimap.create();
        if (fieldConditions != null) {
            for (FieldCondition fieldCondition : fieldConditions) {
                processedConditions.put(fieldCondition.getFieldName(), fieldCondition);
            }
        }
        return processedConditions;
    }

    /**
     * Returns every condition with the same destination and destination type as the given one, in
     * list order; the given condition itself is included when it is in the list. For example, for
     * destination X and type 2, an entry with destination X and type 3 is left out.
     */
    public ArrayList<FieldCondition> getReverseFieldnameConditions(FieldCondition condition) {
        ArrayList<FieldCondition> reverseConditions = new ArrayList<>();
        String conditionDestination = condition.getDestination();
        int conditionType = condition.getDestinationType();

        if (fieldConditions != null) {
            for (FieldCondition fieldCondition : fieldConditions) {
                String destination = fieldCondition.getDestination();
                int type = fieldCondition.getDestinationType();

                if (conditionDestination.equals(destination) && conditionType == type) {
                    reverseConditions.add(fieldCondition);
                }
            }
        }

        return reverseConditions;
    }

    public ArrayList<Section> getSections() {
        return sections;
    }

    public int getVersion() {
        return version;
    }

    public String getWatermark() {
        return watermark;
    }

    /**
     * Stops at the first sign field that is mandatory; an exception during the scan, such as
     * iterating a null field list, yields false.
     */
    public boolean hasMandatorySignFields() {
        boolean hasSignFields = false;
        try {
            for (Field field : fields) {
                if (field.getType() == Field.SIGN_FIELD
                        && field.isMandatory()) {
                    hasSignFields = true;
                    break;
                }
            }
        } catch (Exception e) {
            //VOID
        }
        return hasSignFields;
    }

    // True when there are signature fields and none of them is mandatory
    public boolean hasNonMandatorySignFields() {
        // Set as soon as any sign field is seen; the first mandatory one returns false at once,
        // and an exception returns what had been seen so far.
        boolean hasSignFields = false;
        try {
            for (Field field : fields) {
                if (field.getType() == Field.SIGN_FIELD) {
                    hasSignFields = true;
                    if (field.isMandatory()) {
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            return hasSignFields;
        }
        return hasSignFields;
    }

    public boolean hasSignFields() {
        // Scans the whole list without stopping early; an exception leaves the result false unless
        // a sign field was already found.
        boolean hasSignFields = false;
        try {
            for (Field field : fields) {
                if (field.getType() == Field.SIGN_FIELD) {
                    hasSignFields = true;
                }
            }
        } catch (Exception e) {
            //VOID
        }
        return hasSignFields;
    }

    public boolean hasSpecialActions() {
        return hasSpecialActions;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isFavourite() {
        return favourite;
    }

    /**
     * processDraftTemplates uses this to copy the flag from the stored template.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Replaces the watermark with a bundled drawable, encoded as PNG and then Base64 so that
     * getBitmapWatermark can decode it. The quality value 100 has no effect on PNG, which is
     * lossless.
     */
    public void setDefaultImage(Context context) {
        Bitmap defaultForm = BitmapFactory.decodeResource(context.getResources(), R.drawable.form_watermark);
        ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
        defaultForm.compress(Bitmap.CompressFormat.PNG, 100, byteArrayBitmapStream);
        byte[] b = byteArrayBitmapStream.toByteArray();
        this.watermark = Base64.encodeToString(b, Base64.DEFAULT);
    }

    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
    }

    public boolean showNewFormScreen() {
        return showNewFormScreen;
    }

    @Override
    public String toString() {
        return this.name;
    }

    /**
     * Orders templates by ascending id. It implements the raw Comparator, so comparing anything
     * other than a Template throws ClassCastException.
     */
    public static class TemplateSorter implements java.util.Comparator {

        @Override
        public int compare(Object o, Object o2) {
            Template t = (Template) o;
            Template t2 = (Template) o2;

            long id = t.getId();
            long id2 = t2.getId();

            // Compares explicitly because subtracting two long ids and narrowing the result to int
            // could give the wrong sign.
            if (id < id2) {
                return -1;
            } else if (id == id2) {
                return 0;
            } else {
                return 1;
            }
        }
    }
}
