/*
 * Models one filled-in form and converts it between a SQLite row, the SOAP objects exchanged with
 * the server, and in-memory maps of typed field values keyed by field name. getValueString turns
 * the server's answer strings into typed values according to the template Field. getStringValue
 * turns them back into strings, which feed SOAP output, signing data and logging. Almost every
 * conversion looks up the form's Template through TemplateTable by templateId, so that template
 * row must already be in the database. Sending runs through setSendData, which merges alternate
 * images, updates photo rows and then saves the form, in that order.
 */
package com.welrotix.form.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import com.draribex.qmbform.descriptor.Value;
import com.welrotix.form.db.DatabaseManager;
import com.welrotix.form.db.FormTable;
import com.welrotix.form.ui.helpers.BaseApplication;
import com.welrotix.utilities.ObjectSerializer;
import com.welrotix.utilities.SystemUtils;

import app.repository.PhotoTable;
import app.repository.TemplateTable;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import kotlin.text.Charsets;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

import app.util.DateUtils;
import app.util.FormStorage;
import app.util.ImageUtils;
import app.util.SoapValueParser;
import app.util.StringUtils;

/**
 * The class is Serializable, so any field added to it must also be serializable, or serializing a
 * form fails at run time.
 */
public class Form implements Serializable {
    private static final String TAG = Form.class.getSimpleName();

    // internal status of a form object
    public static final int NEW = 1;
    public static final int SYNC = 0;

    // Database constants
    public static final String TABLE = "Form";
    /**
     * The same constants name both the SQLite columns and the SOAP properties that the
     * constructors and getFormData read and write. Renaming one therefore changes both formats.
     */
    public static final String DATA_ID = "id";
    public static final String DATA_TEMPLATE_ID = "idPlantilla";
    public static final String DATA_TRANSACTION_ID = "idTransaccion";
    public static final String DATA_NAME = "nombre";
    public static final String DATA_DATE = "fechaEnvio";
    public static final String DATA_STATE = "estado";
    public static final String DATA_VALUES = "datos";
    public static final String DATA_ALT_VALUES = "alt_datos";
    public static final String DATA_EDITION_MODE = "ModoEdicion";
    public static final String DATA_INTERNAL_STATE = "internalState";
    public static final String DATA_SEND_TO_SIGN = "sendToSign";
    public static final String DATA_EXTERNAL_ID = "idExterno";
    public static final String DATA_UNIQUE_ID = "idUnico";

    // soap constants
    public static final String DATA_RESPONSES = "valores";
    public static final String DATA_FIELD = "Campo";
    public static final String DATA_FIELDS = "Campos";
    public static final String DATA_VALUE = "string";
    public static final String DATA_USER_ID = "idUsuario";

    // Edition states
    public static final int NOT_EDITABLE = 0;
    public static final int EDITABLE = 1;

    // Internal form states
    public static final int DRAFT = 2;
    public static final int PENDING = 3;
    public static final int SENDED = 4;

    // Server form states
    public static final int SERVER_NORMAL = 1;
    public static final int SERVER_CANCELLED = 2;
    public static final int SERVER_SAVED = 3;
    public static final int SERVER_INTEGRATED = 4;
    public static final int SERVER_FILE_PENDING = 5;
    public static final int SERVER_VALIDATED = 6;
    public static final int SERVER_DRAFT = 7;
    public static final int SERVER_PENDING_TO_SIGN = 9;

    /**
     * Local ids are "L" followed by the creation time in milliseconds. isDraft depends on that
     * prefix, and getFormData sends "-1" instead of a local id.
     */
    private String id;
    private long templateId;
    private String transactionId;
    private String name;
    private int state;
    private Date sendDate;
    /**
     * Typed answers keyed by field name. altValues maps a field name to a second image file name
     * that mergeFieldImages combines with the main one. editionModes maps field name to
     * NOT_EDITABLE or EDITABLE.
     */
    private HashMap<String, Value<?>> values;
    private HashMap<String, String> altValues;
    private HashMap<String, Integer> editionModes;
    private int internalState;
    private boolean sendToSign;
    private String externalId;
    private String uniqueId;
    /**
     * Only the SOAP constructor that takes a state fills this list. In every other construction
     * path it stays null until getFiles creates it.
     */
    private ArrayList<File> files;

    public Form() {
    }

    /**
     * Creates a new local draft, which needs a logged-in user in BaseApplication.formEngine. A
     * single timestamp feeds both the id and uniqueId: at 1700000000000 ms the id is
     * "L1700000000000" and uniqueId ends in "_1700000000000". The transaction id adds the user id
     * and the formatted current date, and all three maps start empty.
     */
    public Form(long templateId, String name, boolean sendToSign) {
        long timestamp = System.currentTimeMillis();
        String currentDate = DateUtils.formatCurrentDate();
        this.id = "L" + Long.toString(timestamp);
        this.templateId = templateId;
        this.transactionId = "offline_8_" + BaseApplication.formEngine.getUser().getId() + "_" + currentDate;
        this.name = name;
        this.sendDate = new Date();
        this.values = new HashMap<>();
        this.altValues = new HashMap<>();
        this.editionModes = new HashMap<>();
        this.state = Form.SERVER_DRAFT;
        this.internalState = Form.NEW;
        this.sendToSign = sendToSign;
        this.externalId = "";
        this.uniqueId = "A_8_" + BaseApplication.formEngine.getUser().getId() + "_" + SystemUtils.Companion.generateUuid() + "_" + timestamp;
    }

    /**
     * Passes SERVER_DRAFT as the internal state. Because that differs from NEW, this path always
     * reads the full row, including the stored internalState.
     */
    public Form(Cursor cursor) {
        this(cursor, Form.SERVER_DRAFT);
    }

    /**
     * With internalState equal to NEW, only the identity columns are read. state and internalState
     * then keep their default 0, transactionId stays null, sendToSign is false and the maps stay
     * empty. With any other value the serialized maps and flags are read as well.
     */
    public Form(Cursor cursor, int internalState) {
        this.id = cursor.getString(cursor.getColumnIndex(Form.DATA_ID));
        this.templateId = cursor.getLong(cursor.getColumnIndex(Form.DATA_TEMPLATE_ID));
        this.name = cursor.getString(cursor.getColumnIndex(Form.DATA_NAME));
        this.sendDate = DateUtils.parseSendDate(cursor.getString(cursor.getColumnIndex(Form.DATA_DATE)));
        this.externalId = cursor.getString(cursor.getColumnIndex(DATA_EXTERNAL_ID));
        this.values = new HashMap<>();
        this.altValues = new HashMap<>();
        this.editionModes = new HashMap<>();

        if (internalState != Form.NEW) {
            this.state = cursor.getInt(cursor.getColumnIndex(Form.DATA_STATE));
            this.transactionId = cursor.getString(cursor.getColumnIndex(Form.DATA_TRANSACTION_ID));

            // Each serialized map is read on its own. If a column fails to deserialize, the error
            // is logged and that map stays empty, so a damaged column gives a form with missing
            // data instead of an exception.
            this.values = new HashMap<>();
            String dataValues = cursor.getString(cursor.getColumnIndex(Form.DATA_VALUES));
            if (dataValues != null) {
                try {
                    this.values = (HashMap<String, Value<?>>) ObjectSerializer.deserialize(dataValues);
                } catch (Exception ex) {
                    SystemUtils.Companion.logThrowable(ex);
                }
            }
            String dataAltValues = cursor.getString(cursor.getColumnIndex(DATA_ALT_VALUES));
            if (dataAltValues != null) {
                try {
                    this.altValues = (HashMap<String, String>) ObjectSerializer.deserialize(dataAltValues);
                } catch (Exception ex) {
                    SystemUtils.Companion.logThrowable(ex);
                }
            }
            String dataEditionModes = cursor.getString(cursor.getColumnIndex(DATA_EDITION_MODE));
            if (dataEditionModes != null) {
                try {
                    this.editionModes = (HashMap<String, Integer>) ObjectSerializer.deserialize(dataEditionModes);
                } catch (Exception ex) {
                    SystemUtils.Companion.logThrowable(ex);
                }
            }
            this.internalState = cursor.getInt(cursor.getColumnIndex(Form.DATA_INTERNAL_STATE));
            // The flag is stored as an integer, and only 1 reads as true.
            this.sendToSign = cursor.getInt(cursor.getColumnIndex(DATA_SEND_TO_SIGN)) == 1;
        }
        this.uniqueId = cursor.getString(cursor.getColumnIndex(DATA_UNIQUE_ID));

        // local drafts without a unique id get a new one
        if (this.id.startsWith("L") && this.uniqueId.equals("")) {
            long timestamp = System.currentTimeMillis();
            this.uniqueId = "A_8_" + BaseApplication.formEngine.getUser().getId() + "_" + SystemUtils.Companion.generateUuid() + "_" + timestamp;
        }
    }

    /**
     * The maps are stored by reference, not copied, so later edits through this form also change
     * the caller's maps. internalState is always NEW here, and files stays null.
     */
    public Form(String id, long templateId, String transactionId, String name, Date sendDate, int state, HashMap<String, Value<?>> values, HashMap<String, String> altValues, HashMap<String, Integer> editionModes, boolean sendToSign, String externalId, String uniqueId) {
        this.id = id;
        this.templateId = templateId;
        this.transactionId = transactionId;
        this.name = name;
        this.sendDate = sendDate;
        this.values = values;
        this.altValues = altValues;
        this.editionModes = editionModes;
        this.state = state;
        this.internalState = Form.NEW;
        this.sendToSign = sendToSign;
        this.externalId = externalId;
        this.uniqueId = uniqueId;
    }

    /**
     * The template lookup and hasMandatorySignFields run outside any try block, so a failure there
     * propagates to the caller. Errors while parsing fields are only logged. No images or
     * attachments are written to disk on this path: answers are kept as the server's strings.
     */
    public Form(SoapObject form) {
        this.id = SoapValueParser.getStringProperty(form, DATA_ID);
        this.templateId = SoapValueParser.getLongProperty(form, DATA_TEMPLATE_ID);
        this.transactionId = SoapValueParser.getStringProperty(form, DATA_TRANSACTION_ID);
        this.name = SoapValueParser.getStringProperty(form, DATA_NAME);
        this.sendDate = SoapValueParser.getDateProperty(form, DATA_DATE);
        this.state = SoapValueParser.getIntProperty(form, DATA_STATE);
        Template template = TemplateTable.getTemplateById(DatabaseManager.getInstance().getDatabase(), this.templateId);
        this.sendToSign = template.hasMandatorySignFields();
        this.values = new HashMap<>();
        this.altValues = new HashMap<>();
        this.editionModes = new HashMap<>();
        try {
            // Every block's edition mode is recorded, even when the template has no such field or
            // the block has no answers. A response that is not a SoapPrimitive fails its cast and
            // is skipped without logging.
            SoapObject fields = (SoapObject) form.getProperty(DATA_FIELDS);
            if (fields != null) {
                int fieldsCount = fields.getPropertyCount();
                for (int idCurrentField = 0; idCurrentField < fieldsCount; idCurrentField++) {
                    try {
                        SoapObject fieldBlock = (SoapObject) fields.getProperty(idCurrentField);
                        String fieldName = SoapValueParser.getStringProperty(fieldBlock, DATA_NAME);
                        this.editionModes.put(fieldName, SoapValueParser.getIntProperty(fieldBlock, DATA_EDITION_MODE));
                        Field field = template.getField(fieldName);
                        SoapObject responses = (SoapObject) fieldBlock.getProperty(DATA_RESPONSES);
                        if (field != null && responses != null) {
                            ArrayList<String> vals = new ArrayList<>();
                            int responsesCount = responses.getPropertyCount();
                            for (int idCurrentResponse = 0; idCurrentResponse < responsesCount; idCurrentResponse++) {
                                try {
                                    SoapPrimitive response = (SoapPrimitive) responses.getProperty(idCurrentResponse);
                                    vals.add(SoapValueParser.getStringValue(response));
                                } catch (Exception ignored) {
                                }
                            }
                            try {
                                // getValueString reads the first entry, so a value is stored only
                                // when at least one answer survived. Two checkbox answers such as
                                // "red" and "blue" become one list value for a multiple-selection
                                // field.
                                if (vals.size() > 0) {
                                    this.values.put(fieldName, Form.getValueString(field, vals));
                                }
                            } catch (Exception ex) {
                                SystemUtils.Companion.logThrowable(ex);
                            }
                        }
                    } catch (Exception ex) {
                        SystemUtils.Companion.logThrowable(ex);
                    }
                }
            }
        } catch (Exception ex) {
            SystemUtils.Companion.logThrowable(ex);
        }
        // uniqueId is left empty, so getUniqueId builds a fresh id on every call until setUniqueId
        // stores one.
        this.internalState = Form.SYNC;
        this.externalId = SoapValueParser.getStringProperty(form, DATA_EXTERNAL_ID);
        this.uniqueId = "";
    }

    /**
     * With currentState equal to NEW, only the header is read: transactionId stays null,
     * sendToSign is false and there are no values. Otherwise image and attachment answers are
     * written to local storage, and the stored value becomes the saved file reference instead of
     * the payload.
     */
    public Form(SoapObject form, int currentState) {
        this.files = new ArrayList<>();
        this.id = SoapValueParser.getStringProperty(form, DATA_ID);
        this.state = SoapValueParser.getIntProperty(form, DATA_STATE);
        this.templateId = SoapValueParser.getLongProperty(form, DATA_TEMPLATE_ID);
        this.name = SoapValueParser.getStringProperty(form, DATA_NAME);
        this.sendDate = SoapValueParser.getDateProperty(form, DATA_DATE);
        this.externalId = SoapValueParser.getStringProperty(form, DATA_EXTERNAL_ID);
        this.values = new HashMap<>();
        this.altValues = new HashMap<>();
        this.editionModes = new HashMap<>();
        this.internalState = Form.SYNC;
        if (currentState != Form.NEW) {
            this.transactionId = SoapValueParser.getStringProperty(form, DATA_TRANSACTION_ID);
            Template template = TemplateTable.getTemplateById(DatabaseManager.getInstance().getDatabase(), this.templateId);
            try {
                this.sendToSign = template.hasMandatorySignFields();
                SoapObject fields = (SoapObject) form.getProperty(DATA_FIELDS);
                if (fields != null) {
                    int fieldsCount = fields.getPropertyCount();
                    for (int idCurrentField = 0; idCurrentField < fieldsCount; idCurrentField++) {
                        try {
                            SoapObject field = (SoapObject) fields.getProperty(idCurrentField);
                            String fieldName = SoapValueParser.getStringProperty(field, DATA_NAME);
                            this.editionModes.put(fieldName, SoapValueParser.getIntProperty(field, DATA_EDITION_MODE));
                            Field fieldTemplate = template.getField(fieldName);
                            SoapObject responses = (SoapObject) field.getProperty(DATA_RESPONSES);
                            if (fieldTemplate != null && responses != null) {
                                int responsesCount = responses.getPropertyCount();
                                ArrayList<String> vals = new ArrayList<>();
                                for (int idCurrentResponse = 0; idCurrentResponse < responsesCount; idCurrentResponse++) {
                                    try {
                                        SoapPrimitive response = (SoapPrimitive) responses.getProperty(idCurrentResponse);
                                        String value = SoapValueParser.getStringValue(response);

                                        // Image, photo, draw or photo draw?
                                        if (fieldTemplate.getType() == Field.TEXT_FIELD
                                                && (fieldTemplate.getTextType() == Field.IMAGE
                                                        || fieldTemplate.getTextType() == Field.PHOTO
                                                        || fieldTemplate.getTextType() == Field.DRAW
                                                        || fieldTemplate.getTextType() == Field.PHOTO_DRAW)) {
                                            // The answer is replaced by the name saveBase64Image
                                            // returns. The File entry links this form id, the
                                            // field name and that name, so the caller can record
                                            // the file.
                                            value = ImageUtils.saveBase64Image(value);
                                            File file = new File(this.id, fieldName, value);
                                            this.files.add(file);
                                        }

                                        // Attachment?
                                        if (fieldTemplate.getType() == Field.TEXT_FIELD && fieldTemplate.getTextType() == Field.ATTACHMENT) {
                                            // An attachment answer is split at the pipe and
                                            // expected to hold at least the name first and the
                                            // data second, e.g. "report.pdf|<data>". Without a
                                            // second part, indexing dataValue[1] throws, and the
                                            // catch below drops just that answer.
                                            String[] dataValue = StringUtils.split(value, "\\|", true);
                                            String fileName = Form.getAttachmentFileName(dataValue[0]);
                                            String fileData = dataValue[1];
                                            // The file is stored under this form id and the
                                            // field's template order. Its returned reference
                                            // replaces the raw answer in vals.
                                            value = FormStorage.Companion.saveBase64File(this.id, fieldTemplate.getOrder(), fileData, fileName);
                                            File file = new File(this.id, fieldName, value);
                                            this.files.add(file);
                                        }
                                        vals.add(value);
                                    } catch (Exception ex) {
                                        SystemUtils.Companion.logThrowable(ex);
                                    }
                                }
                                // Nothing is stored when every answer failed. getValueString reads
                                // the first entry and needs a non-empty list.
                                if (vals.size() > 0) {
                                    this.values.put(fieldName, Form.getValueString(fieldTemplate, vals));
                                }
                            }
                        } catch (Exception ex) {
                            SystemUtils.Companion.logThrowable(ex);
                        }
                    }
                }
            } catch (Exception ex) {
                SystemUtils.Companion.logThrowable(ex);
            }
        }
        this.uniqueId = "";
    }

    /**
     * Returns field name to full path for image, photo, draw and photo-draw fields whose file
     * exists on disk. Only the first value of each field is used, and the path is the company
     * directory plus that stored name. Every key in values is looked up in the template, and the
     * returned Field is used directly.
     */
    private HashMap<String, String> generateImageData() {
        HashMap<String, String> images = new HashMap<String, String>();
        Template template = TemplateTable.getTemplateById(DatabaseManager.getInstance().getDatabase(), this.templateId);
        for (String fieldName : this.values.keySet()) {
            Value<?> value = this.values.get(fieldName);
            Field field = template.getField(fieldName);
            int textType = field.getTextType();
            ArrayList<String> vals = Form.getStringValue(field, value);
            // only image, photo, draw and photo draw values are kept
            if (textType != Field.IMAGE
                    && textType != Field.PHOTO
                    && textType != Field.DRAW
                    && textType != Field.PHOTO_DRAW) {
                vals.clear();
            }
            if (vals.size() > 0) {
                String filename = FormStorage.Companion.getCompanyDir() + vals.get(0);
                try {
                    java.io.File file = new java.io.File(filename);
                    if (file.exists()) {
                        images.put(fieldName, filename);
                    }
                } catch (Exception ignored) {
                }
            }
        }
        return images;
    }

    /**
     * java.io.File.getName keeps only the last path segment, so "docs/a/report.pdf" becomes
     * "report.pdf". Names that end up empty, "." or ".." throw. In the SOAP constructor that
     * exception lands in the per-answer catch, so the attachment is dropped.
     */
    private static String getAttachmentFileName(String name) {
        String fileName = new java.io.File(name).getName();
        if (fileName.isEmpty() || fileName.equals(".") || fileName.equals("..")) {
            throw new IllegalArgumentException("Invalid attachment file name: " + name);
        }
        return fileName;
    }

    /**
     * A BigDecimal payload is returned as is. Any other Number goes through
     * BigDecimal.valueOf(double), which uses the double's shortest decimal form, so 0.1 becomes
     * exactly 0.1.
     */
    private static BigDecimal getBigDecimal(Value<Number> value) {
        Number number = value.getValue();
        BigDecimal val = BigDecimal.valueOf(number.doubleValue());
        if (number instanceof BigDecimal) {
            val = (BigDecimal) number;
        }
        return val;
    }

    /**
     * A whole number, or decimals of 0, prints as a truncated long, so 3.7 with 0 decimals gives
     * "3". Integer.MAX_VALUE prints the double's default text with dots turned into commas, so
     * 3.25 gives "3,25". Any other count formats with grouping and then removes every dot, so the
     * result depends on the default locale.
     */
    private static String getDefaultStringValue(double value, int decimals) {
        long longValue = (long) value;
        if(value != longValue && decimals != 0)
            if(decimals == Integer.MAX_VALUE)
                return (String.format("%s",value)).replace(".",",");
            else {
                String pattern = "%1$,." + decimals + "f";
                return (String.format(pattern, value)).replace(".", "");
            }
        return String.format("%d",longValue);
    }

    /**
     * Used by getStringValue for NUMBER and PERCENTAGE. There is no grouping, at most decimals
     * fraction digits, and DecimalFormat's default HALF_EVEN rounding, so 2.345 with 2 decimals
     * gives 2.34. The separator comes from the default locale.
     */
    private static String getDefaultStringValue(BigDecimal value, int decimals) {
        DecimalFormat df = new DecimalFormat("#");
        df.setMaximumFractionDigits(decimals);
        return df.format(value);
    }

    /**
     * The first entry of the returned list is the text used for transport and signing.
     * Multiple-selection checkboxes return the whole list. A null field or value gives an empty
     * list, and a null payload gives [""]. The prefixed result string is built only for logging.
     */
    public static ArrayList<String> getStringValue(Field field, Value<?> value) {
        ArrayList<String> vals = new ArrayList<>();
        if (field == null || value == null) {
            return vals;
        }

        ArrayList<String> fieldValues = field.getValues();
        String result = "";
        Object obj = value.getValue();
        vals.add(obj == null ? "" : obj.toString());

        if(obj == null)
            return vals;

        switch (field.getType()) {
            // The "on" text is the first option, unless that option is "OFF" (any case) and a
            // second one exists. With options ["OFF","Yes"], true gives "Yes" and false gives "".
            // getValueString maps "Yes" back to true by comparing against option 1.
            case Field.SWITCH_FIELD: {
                boolean switchValue = (Boolean) obj;
                int valuesCount = fieldValues.size();
                String switchText = fieldValues.get(0);
                if (switchText.equalsIgnoreCase("OFF") && valuesCount > 1) {
                    switchText = fieldValues.get(1);
                }
                result = switchValue ? switchText : "";
                vals.set(0, result);
                result = "SWITCH: " + result + " (" + switchValue + ")";
                break;
            }
            case Field.RADIOGROUP_FIELD:
                result = "RADIOGROUP: " + (String) obj;
                break;
            // Exceptions in this branch are caught and logged, so a payload of the wrong type
            // leaves entry 0 as the payload's toString(). This branch returns by itself and skips
            // the shared log call at the end. Text types not listed return without logging.
            case Field.TEXT_FIELD:
                try {
                    switch (field.getTextType()) {
                        case Field.TEXT:
                            result = "TEXT: " + (String) obj;
                            break;
                        case Field.NUMBER: {
                            // getRegularExpresion holds the number of decimals for numeric fields.
                            // Text that does not parse leaves Integer.MAX_VALUE, which sets no
                            // useful limit on fraction digits.
                            int decimals = Integer.MAX_VALUE;
                            try {
                                decimals = Integer.parseInt(field.getRegularExpresion());
                            } catch (Exception ignored) {
                            }
                            result = Form.getDefaultStringValue(Form.getBigDecimal((Value) value), decimals);
                            vals.set(0, result);
                            result = "NUMBER: " + result;
                            break;
                        }
                        case Field.DATE:
                            vals.set(0, DateUtils.formatDate((Date) obj));
                            result = "DATE: " + vals.get(0);
                            break;
                        case Field.TIME:
                            vals.set(0, DateUtils.formatTime((Date) obj));
                            result = "TIME: " + vals.get(0);
                            break;
                        case Field.PERCENTAGE: {
                            int decimals = Integer.MAX_VALUE;
                            try {
                                decimals = Integer.parseInt(field.getRegularExpresion());
                            } catch (Exception ignored) {
                            }
                            result = Form.getDefaultStringValue(Form.getBigDecimal((Value) value), decimals);
                            vals.set(0, result);
                            result = "PERCENTAGE: " + result;
                            break;
                        }
                        case Field.IMAGE:
                            result = "IMAGE: " + (String) obj;
                            break;
                        case Field.PHOTO:
                            result = "PHOTO: " + (String) obj;
                            break;
                        case Field.GPS:
                            result = "GPS: " + (String) obj;
                            break;
                        case Field.CIF_NIF_NIE:
                            result = "CIF_NIF_NIE: " + (String) obj;
                            break;
                        case Field.DNI:
                            result = "DNI: " + (String) obj;
                            break;
                        case Field.CIF:
                            result = "CIF: " + (String) obj;
                            break;
                        case Field.NIE:
                            result = "NIE: " + (String) obj;
                            break;
                        // The number is truncated to a long and left-padded to five digits, so
                        // 8001 gives "08001".
                        case Field.POSTAL_CODE:
                            String format = "%d";
                            result = StringUtils.padLeft(String.format(format, (long) ((Number)value.getValue()).doubleValue()), 5, '0');
                            vals.set(0, result);
                            result = "POSTAL CODE: " + result;
                            break;
                        case Field.PHONE:
                            result = "PHONE: " + (String) obj;
                            break;
                        case Field.INTERNATIONAL_PHONE:
                            result = "INTERNATIONAL_PHONE: " + (String) obj;
                            break;
                        case Field.EMAIL:
                            result = "EMAIL: " + (String) obj;
                            break;
                        case Field.DATE_TIME:
                            vals.set(0, DateUtils.formatDateTime((Date) obj));
                            result = "DATE_TIME: " + vals.get(0);
                            break;
                        case Field.DRAW:
                            result = "DRAW: " + (String) obj;
                            break;
                        case Field.QR:
                            result = "QR: " + (String) obj;
                            break;
                        case Field.BARCODE:
                            result = "BARCODE: " + (String) obj;
                            break;
                        case Field.PHOTO_DRAW:
                            result = "PHOTO_DRAW: " + (String) obj;
                            break;
                        case Field.ATTACHMENT:
                            result = "ATTACHMENT: " + (String) obj;
                            break;
                        case Field.IBAN:
                            result = "IBAN: " + (String) obj;
                            break;
                        default:
                            return vals;
                    }
                    SystemUtils.Companion.logMessage(result);
                } catch (Exception ex) {
                    SystemUtils.Companion.logThrowable(ex);
                }
                return vals;
            // The casts in these outer branches sit outside any try, so a payload of the wrong
            // type propagates to the caller.
            case Field.CHECKBOX_FIELD:
                // A multiple-selection checkbox returns a copy of the stored list. The log joins
                // its items with ", " after removing the leading separator.
                if (field.isMultipleSelection()) {
                    vals = new ArrayList<>((ArrayList<String>) obj);
                    for (String item : vals) {
                        result += ", " + item;
                    }
                    result = "CHECKBOX MULTIPLE: " + (vals.isEmpty() ? result : result.substring(2));
                } else {
                    vals.set(0, (String) obj);
                    result = "CHECKBOX: " + (String) obj;
                }
                break;
            case Field.LISBOX_FIELD:
                // An empty listbox choice returns [""] without logging.
                if(!((String) obj).equals(""))
                    result = "LISTBOX: " + (String) obj;
                else
                    return vals;
                break;
            case Field.SIGN_FIELD:
                result = "SIGN: " + (String) obj;
                break;
            default:
                result = "default: " + value;
                break;
        }
        SystemUtils.Companion.logMessage(result);
        return vals;
    }

    /**
     * Returns null, not an empty list, when the form has no value for the field, so callers must
     * check for null as well as for emptiness.
     */
    public static ArrayList<String> getStringValue(Field field, HashMap<String, Value<?>> values) {
        Value<?> value = values.get(field.getName());
        if (value == null) {
            return null;
        }
        return Form.getStringValue(field, value);
    }

    /**
     * values must hold at least one entry. The result defaults to a Value holding that first
     * string, and only the types handled below are converted. A number first tries a plain parse
     * and then a comma-to-dot parse, so "3,5" becomes 3.5. If both fail, the raw string is kept.
     */
    public static Value<?> getValueString(Field field, ArrayList<String> values) {
        Value<?> value = new Value<>(values.get(0));
        String strValue = values.get(0);
        if (field != null) {
            int fieldType = field.getType();
            int textType = field.getTextType();
            ArrayList<String> fieldValues = field.getValues();

            switch (fieldType) {
                // With one option, any non-empty text means checked. With two or more, only text
                // equal to option 1 means checked.
                case Field.SWITCH_FIELD: {
                    strValue = values.get(0);
                    boolean checked;
                    if (fieldValues.size() == 1) {
                        checked = !strValue.equals("");
                    } else {
                        checked = strValue.equals(fieldValues.get(1));
                    }
                    value = new Value<>(new Boolean(checked));
                    break;
                }
                case Field.TEXT_FIELD:
                    switch (textType) {
                        case Field.NUMBER:
                            try {
                                value = new Value<>(Double.parseDouble(strValue));
                            } catch (Exception ex) {
                                SystemUtils.Companion.logWithThrowable("getNumber", ex);
                                try {
                                    value = new Value<>(Double.parseDouble(strValue.replace(",", ".")));
                                } catch (Exception ex2) {
                                    SystemUtils.Companion.logWithThrowable("getNumber 2", ex);
                                }
                            }
                            break;
                        case Field.PERCENTAGE:
                            try {
                                value = new Value<>(Double.parseDouble(strValue));
                            } catch (Exception ex) {
                                SystemUtils.Companion.logWithThrowable("getPercentage: ", ex);
                                try {
                                    value = new Value<>(Double.parseDouble(strValue.replace(",", ".")));
                                } catch (Exception ex2) {
                                    SystemUtils.Companion.logWithThrowable("getPercentage 2", ex2);
                                }
                            }
                            break;
                        case Field.DATE:
                            Date date = DateUtils.parseDate(strValue);
                            value = new Value<>(date);
                            break;
                        case Field.TIME:
                            Date time = DateUtils.parseTime(strValue);
                            value = new Value<>(time);
                            break;
                        case Field.DATE_TIME: {
                            Date dateTime = DateUtils.parseDateTime(strValue);
                            value = new Value<>(dateTime);
                            break;
                        }
                        // "08001" parses as 8001. A decimal text such as "8001.0" falls back to a
                        // float parse with floor, which also gives 8001.
                        case Field.POSTAL_CODE:
                            try {
                                value = new Value<>(Integer.parseInt(strValue));
                            } catch (Exception ex) {
                                SystemUtils.Companion.logWithThrowable("getPostalCode", ex);
                                try {
                                    value = new Value<>((int) Math.floor(Float.parseFloat(strValue)));
                                } catch (Exception ex2) {
                                    SystemUtils.Companion.logWithThrowable("getPostalCode 2", ex2);
                                }
                            }
                            break;
                    }
                    break;
                case Field.CHECKBOX_FIELD:
                    // A multiple-selection checkbox stores the given list itself, not a copy. A
                    // single checkbox stays a plain string.
                    if(field.isMultipleSelection())
                        value = new Value<>(values);
                    break;
            }
        }
        return value;
    }

    /**
     * True if any string derived from the stored value is non-empty, or if the merge map has
     * non-empty text for the field. A switch set to false converts to "" and so counts as having
     * no value.
     */
    public static boolean hasValue(Field field, HashMap<String, Value<?>> formValues, HashMap<String, String> formMergeValues) {
        ArrayList<String> values = Form.getStringValue(field, formValues);

        boolean hasValue = false;
        if (values != null && values.size() > 0) {
            for (String value : values) {
                if (value != null && !value.equals("")) {
                    hasValue = true;
                    break;
                }
            }
        }

        String value = formMergeValues.get(field.getName());
        if (value != null && !value.equals("")) {
            hasValue = true;
        }

        return hasValue;
    }

    /**
     * The loop stops at the first entry whose delete returns false. The PhotoTable rows are
     * removed only when every file delete succeeded, and the result of that removal is returned.
     */
    public boolean deleteFiles() {
        boolean result = true;
        ArrayList<File> files = PhotoTable.getFilesByFormId(DatabaseManager.getInstance().getDatabase(), this.id);
        int filesCount = files.size();
        for (int i = 0; i < filesCount && result; i++) {
            result = files.get(i).delete();
        }
        if (result) {
            return PhotoTable.deleteByFormId(DatabaseManager.getInstance().getDatabase(), this.id);
        }
        return result;
    }

    public String generateFieldValue(Field field) {
        return generateFieldValue(field, this.values);
    }

    /**
     * Image-type fields give an empty string here because generateImageData sends them separately.
     * Several values are joined with "|" and empty ones are skipped, so ["a","","b"] gives "a|b".
     */
    public String generateFieldValue(Field field, HashMap<String, Value<?>> values) {
        Value<?> value = values.get(field.getName());
        int textType = field.getTextType();
        ArrayList<String> vals = new ArrayList<>();

        if (value != null) {
            vals = Form.getStringValue(field, value);
        }

        // si es de imagen, foto o dibujo, eliminamos
        if (textType == Field.IMAGE
                || textType == Field.PHOTO
                || textType == Field.DRAW
                || textType == Field.PHOTO_DRAW) {
            vals.clear();
        }

        // si es adjunto, quitamos los 16 primeros caracteres
        if (textType == Field.ATTACHMENT && vals.size() > 0) {
            String data = vals.get(0);
            data = data.substring(16);

            vals.clear();
            vals.add(data);
        }

        String result = "";
        if (vals.size() == 1) {
            result = vals.get(0);
        } else if (vals.size() > 1) {
            result = "";
            for (String val : vals) {
                if (val != null && !val.equals("")) {
                    result += "|" + val;
                }
            }
            result = result.substring(1);
        }

        return result;
    }

    // [0] valores
    // [1] vacío
    // [2] nombres de imagenes
    // [3] ruta de las imagenes
    public String[] generateSignData() {
        StringBuilder buf = new StringBuilder();

        // VALORES:
        String val = "";
        HashMap<String, String> valores = generateValueData();
        for (String nombre : valores.keySet()) {
            String value = valores.get(nombre);
            buf.append(";" + StringUtils.base64Encode(nombre) + ":" + StringUtils.base64Encode(value));
        }
        val = buf.toString();
        if (val.length() > 0) {
            val = val.substring(1);
        }

        // IMAGENES:
        buf = new StringBuilder();
        StringBuilder buf2 = new StringBuilder();
        HashMap<String, String> imagenes = generateImageData();
        for (String campo : imagenes.keySet()) {
            String fichero = imagenes.get(campo);
            java.io.File file = new java.io.File(fichero);
            buf2.append(";" + fichero);
            buf.append(";" + StringUtils.base64Encode(campo) + ":" + StringUtils.base64Encode(file.getName()));
        }

        // RESULTADOS:
        String nombresImagenes = buf.toString();
        if (nombresImagenes.length() > 0) {
            nombresImagenes = nombresImagenes.substring(1);
        }
        String rutaImagenes = buf2.toString();
        if (rutaImagenes.length() > 0) {
            rutaImagenes = rutaImagenes.substring(1);
        }

        String[] result = {val, "", nombresImagenes, rutaImagenes};

        return result;
    }

    /**
     * Uses the template id passed in, not necessarily this.templateId. A field whose answers are
     * all empty, or that the template lacks, produces no answers and is left out of the request
     * altogether.
     */
    public SoapObject generateSoapData(Long id) {
        Template template = TemplateTable.getTemplateById(DatabaseManager.getInstance().getDatabase(), id);
        SoapObject fields = new SoapObject();
        for (String fieldName : values.keySet()) {
            SoapObject field = new SoapObject();
            field.addProperty(DATA_NAME, fieldName);

            SoapObject fieldValues = new SoapObject();
            Value<?> value = values.get(fieldName);
            ArrayList<String> val = Form.getStringValue(template.getField(fieldName), value);
            for (String str : val) {
                if (str != null && !str.equals("")) {
                    fieldValues.addProperty(DATA_VALUE, str);
                }
            }

            field.addProperty(DATA_RESPONSES, fieldValues);

            int editionMode = Form.EDITABLE;
            try {
                // A field with no recorded mode makes get return null. Unboxing that null throws,
                // and the catch keeps EDITABLE.
                editionMode = editionModes.get(fieldName);
            } catch (Exception ex) {
                SystemUtils.Companion.logWithThrowable("Error al recuperar el modo de edici" + (char) 195 + (char) 179 + "n", ex);
            }
            field.addProperty(DATA_EDITION_MODE, editionMode);

            if (fieldValues.getPropertyCount() > 0) {
                fields.addProperty(Form.DATA_FIELD, field);
            }
        }
        return fields;
    }

    /**
     * Covers every template field, not only those that have values, so a field with no value still
     * appears as "<type name>@|@" followed by empty text.
     */
    public HashMap<String, String> generateValueData() {
        HashMap<String, String> valores = new HashMap<>();
        Template template = TemplateTable.getTemplateById(DatabaseManager.getInstance().getDatabase(), this.templateId);
        for (Field field : template.getFields()) {
            String str = generateFieldValue(field);
            String nombre = field.getName();
            String value = field.getFieldTypeName() + "@|@" + str;

            valores.put(nombre, value);
        }
        return valores;
    }

    public HashMap<String, String> getAltValues() {
        return this.altValues;
    }

    public HashMap<String, Integer> getEditionModes() {
        return editionModes;
    }

    public String getExternalId() {
        return this.externalId;
    }

    /**
     * Creates the list on first use, so callers never get null.
     */
    public ArrayList<File> getFiles() {
        if (this.files == null) {
            this.files = new ArrayList<>();
        }
        return this.files;
    }

    /**
     * Drafts are sent with id "-1" and other forms with their server id. The user id comes from
     * the current session, and the field answers come from generateSoapData for this form's
     * template.
     */
    public SoapObject getFormData() {
        SoapObject form = new SoapObject("http://forms.example/", "form");
        User user = BaseApplication.formEngine.getUser();

        form.addProperty(DATA_ID, this.isDraft() ? "-1" : this.id);
        form.addProperty(DATA_TEMPLATE_ID, this.templateId);
        form.addProperty(DATA_TRANSACTION_ID, this.transactionId);
        form.addProperty(DATA_NAME, this.name);
        form.addProperty(DATA_USER_ID, user.getId());
        form.addProperty(DATA_DATE, DateUtils.formatSendDate(this.sendDate));
        form.addProperty(DATA_STATE, this.getState());
        form.addProperty(DATA_FIELDS, this.generateSoapData(templateId));

        return form;
    }

    public String getId() {
        return this.id;
    }

    public int getInternalState() {
        return this.internalState;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Login, user, password and form id are each base64-encoded from UTF-8 without line breaks,
     * then joined as path segments after the fixed base address.
     */
    public String getPdfPath() {
        LoginInfo permissions = BaseApplication.formEngine.getLoginInfo();

        String company = Base64.encodeToString(permissions.getLogin().getBytes(Charsets.UTF_8), Base64.NO_WRAP);
        String user = Base64.encodeToString(permissions.getUser().getBytes(Charsets.UTF_8), Base64.NO_WRAP);
        String password = Base64.encodeToString(permissions.getPassword().getBytes(Charsets.UTF_8), Base64.NO_WRAP);
        String idForm = Base64.encodeToString(this.id.getBytes(Charsets.UTF_8), Base64.NO_WRAP);
        String path = "https://formws.example/PDFformulario2/" + company + "/" + user + "/" + password + "/" + idForm;

        return path;
    }

    public Date getSendDate() {
        return this.sendDate;
    }

    public int getState() {
        return this.state;
    }

    public long getTemplateId() {
        return this.templateId;
    }

    public String getTransactionId() {
        return this.transactionId;
    }

    /**
     * When no id is stored, a new one is built on every call and not saved, so two calls return
     * different ids until setUniqueId is used. This path takes the user from getLoginInfo, whereas
     * the constructors take it from getUser().getId().
     */
    public String getUniqueId() {
        if(this.uniqueId == null || this.uniqueId.equals("")) {
            long timestamp = System.currentTimeMillis();
            return "A_8_" + BaseApplication.formEngine.getLoginInfo().getUser() + "_" + SystemUtils.Companion.generateUuid() + "_" + timestamp;
        } else {
            return this.uniqueId;
        }
    }

    public HashMap<String, Value<?>> getValues() {
        return this.values;
    }

    public boolean hasSendToSign() {
        return sendToSign;
    }

    public boolean isDraft() {
        return this.id.startsWith("L");
    }

    public void mergeFieldImages(SQLiteDatabase db) {
        for (String fieldName : this.altValues.keySet()) {
            String altName = this.altValues.get(fieldName);
            Value<?> value = null;

            // limpiamos las imagenes originales (original + alt)
            PhotoTable.deleteByField(db, this.id, fieldName);
            PhotoTable.deleteByField(db, this.id, fieldName + "@alt");

            // hay imagen original?
            String fileName = altName;
            if (this.values.containsKey(fieldName)) {
                value = this.values.get(fieldName);
                String currentName = value.getValue().toString();
                fileName = ImageUtils.mergeAndSaveImages(FormStorage.Companion.getCompanyDir() + altName, FormStorage.Companion.getCompanyDir() + currentName, true);
            }

            // guardamos en values
            value = new Value<>(fileName);
            this.values.put(fieldName, value);

            // guardamos el fichero de la imagen en la DB
            File file = new File(this.id, fieldName, fileName);
            PhotoTable.saveFile(db, file);
        }
    }

    public void setAltValues(HashMap<String, String> altValues) {
        this.altValues = altValues;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setInternalState(int state) {
        this.internalState = state;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The images are merged before the form is saved, so the stored values point at the merged
     * files. The photo rows get the same end state. internalState becomes PENDING whatever server
     * state is passed.
     */
    public void setSendData(SQLiteDatabase db, int state) {
        this.sendDate = new Date();
        this.state = state;
        this.internalState = Form.PENDING;
        mergeFieldImages(db);

        PhotoTable.updateEndState(db, this.id, state);

        FormTable.saveForm(db, this);
    }

    public void setSendToSign() {
        sendToSign = true;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Saves the form to the database right away, unlike setState(int), which only changes the
     * field.
     */
    public void setState(SQLiteDatabase db, int state) {
        this.state = state;
        FormTable.saveForm(db, this);
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public void setValues(HashMap<String, Value<?>> values) {
        this.values = values;
    }

    @Override
    public String toString() {
        return this.name;
    }

    /**
     * Returns the names of the fields whose value was replaced. A listbox that already has a value
     * is always overwritten, even with empty data. Other fields change only when the new payload
     * is non-null and not "". Every incoming edition mode is copied, whether or not its value
     * changed.
     */
    public ArrayList<String> updateForm(HashMap<String, Value<?>> values, HashMap<String, Integer> editionModes) {
        ArrayList<String> list = new ArrayList<>();

        boolean change;
        Template template = TemplateTable.getTemplateById(DatabaseManager.getInstance().getDatabase(), this.templateId);
        for (String fieldName : values.keySet()) {
            Value<?> newValue = values.get(fieldName);
            // Every incoming entry must be a non-null Value, since getValue is called on it
            // directly.
            Object newData = newValue.getValue();

            change = false;
            if (this.values.containsKey(fieldName)) {
                // The template field is used directly, so every field the form already holds must
                // exist in the template.
                Field field = template.getField(fieldName);
                // listbox values are always replaced
                if (field.getType() == Field.LISBOX_FIELD) {
                    change = true;
                } else {
                    change = (newData != null && !newData.equals(""));
                }
            } else {
                change = (newData != null && !newData.equals(""));
            }

            if (change) {
                this.values.put(fieldName, values.get(fieldName));
                list.add(fieldName);
            }
        }

        for (String fieldName : editionModes.keySet()) {
            this.editionModes.put(fieldName, editionModes.get(fieldName));
        }

        return list;
    }

    /**
     * Orders forms by send date, newest first: a form sent at 10:00 compares as -1 against one
     * sent at 09:00, so it sorts ahead of it. Both objects must be Forms with non-null send dates.
     */
    public static class FinishedFormSorter implements Comparator {
        @Override
        public int compare(Object obj1, Object obj2) {
            Form form1 = (Form) obj1;
            Form form2 = (Form) obj2;

            long date1 = form1.getSendDate().getTime();
            long date2 = form2.getSendDate().getTime();
            if (date1 > date2) {
                return -1;
            } else if (date1 == date2) {
                return 0;
            }
            return 1;
        }
    }
}
