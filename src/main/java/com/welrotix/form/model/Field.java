package com.welrotix.form.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.draribex.qmbform.descriptor.FormField;
import com.welrotix.utilities.SystemUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

import app.util.ImageUtils;
import app.util.SoapValueParser;

/**
 * Representa un campo del formulario.
 */
public class Field implements Serializable {

    /**
     * Constantes de tipo de campo del formulario.
     */
    public static final int TEXT = 1;
    /**
     * Two code sets share these values. TEXT_FIELD, RADIOGROUP_FIELD, LISBOX_FIELD,
     * CHECKBOX_FIELD, SWITCH_FIELD, SIGN_FIELD and CALC are compared with type. The rest are compared
     * with textType. Several collide: NUMBER and SWITCH_FIELD are both 2, DATE and
     * RADIOGROUP_FIELD are 3, TIME and TEXT_FIELD are 4, and PERCENTAGE and LISBOX_FIELD are 6.
     * Compare each constant only against its own field.
     */
    public static final int NUMBER = 2;
    public static final int PERCENTAGE = 6;
    public static final int DATE = 3;
    public static final int TIME = 4;
    public static final int CHECKBOX_FIELD = 5;
    public static final int SWITCH_FIELD = 2;
    public static final int RADIOGROUP_FIELD = 3;
    public static final int TEXT_FIELD = 4;
    public static final int LISBOX_FIELD = 6;
    public static final int SIGN_FIELD = 7;
    public static final int BUTTON = 13;
    public static final int TITLE = 10;
    public static final int LABEL = 11;
    public static final int CIF_NIF_NIE = 104;
    public static final int DNI = 105;
    public static final int CIF = 106;
    public static final int NIE = 107;
    public static final int GPS = 103;
    public static final int INTERNATIONAL_PHONE = 110;
    public static final int POSTAL_CODE = 108;
    public static final int PHONE = 109;
    public static final int IMAGE = 101;
    public static final int PHOTO = 102;
    public static final int DATE_TIME = 112;
    public static final int DRAW = 113;
    public static final int EMAIL = 111;
    public static final int QR = 114;
    public static final int BARCODE = 115;
    public static final int CALC = 14;
    public static final int PHOTO_DRAW = 116;
    public static final int ATTACHMENT = 117;
    public static final int IBAN = 118;

    /**
     * Constantes de nombres de propiedades de los campos de la respuesta del servidor.
     */
    private static final String FIELD_NAME = "nombre";
    private static final String FIELD_DESCRIPTION = "descripcion";
    private static final String FIELD_ORDER = "orden";
    private static final String FIELD_TYPE = "tipo";
    private static final String FIELD_TEXT_TYPE = "tipoTexto";
    private static final String FIELD_MULTILINE = "esMultilinea";
    private static final String FIELD_PASSWORD = "esPassword";
    private static final String FIELD_MASK = "mascara";
    private static final String FIELD_RANGE = "rango";
    private static final String FIELD_VALUES = "valores";
    private static final String FIELD_NUMBER_OF_VALUES = "numeroElementos";
    private static final String FIELD_VALUE = "valor";
    private static final String FIELD_ALT_VALUE = "valorAlt";
    private static final String FIELD_SORT = "ordenar";
    private static final String FIELD_MULTIPLE_SELECTION = "seleccionMultiple";
    private static final String FIELD_CUSTOM_TEXT = "textoPersonalizado";
    private static final String FIELD_READ_ONLY = "esSoloLectura";
    private static final String FIELD_MANDATORY = "esObligatorio";
    private static final String FIELD_REGULAR_EXP = "expresionRegular";
    private static final String FIELD_RANGE_MIN = "rangoMinimo";
    private static final String FIELD_RANGE_MAX = "rangoMaximo";
    private static final String FIELD_IS_VISIBLE = "esVisible";
    private static final String FIELD_MAX_LENGTH = "limiteCaracteres";

    /**
     * Tag utilizado en log.
     */
    private static final String TAG = FormField.class.getSimpleName();

    /**
     * Constante para el version de la clase serializada.
     */
    private static final long serialVersionUID = 1587787280118853225L;

    /**
     * The name of the field.
     */
    private String name;

    /**
     * The description displayed as label.
     */
    private String description;

    /**
     * The order of the field.
     */
    private int order;

    /**
     * The type of the field (e.g. switch, radio group, text, checkbox...).
     */
    private int type;

    /**
     * Determines the text type to use when the field is a text (e.g. DNI/CIF, email, phone).
     */
    private int textType;

    /**
     * True when multiline.
     */
    private boolean multiline;

    /**
     * The field is a password.
     */
    private boolean password;

    /**
     * Mask to fill the field.
     */
    private String mask;

    /**
     * Range to check the correctness of the field.
     */
    private String range;

    /**
     * The selection list to use when the field is a picker or a checkbox list.
     */
    private ArrayList<String> values;

    /**
     * The number of elements in the selection list.
     */
    private int numberOfValues;

    /**
     * The value to use as default.
     */
    private String value;

    /**
     * True when the selection list must be displayed sorted.
     */
    private boolean sort;

    /**
     * The field is a multi selection field.
     */
    private boolean multipleSelection;

    /**
     * The field admits custom text.
     */
    private boolean customText;

    /**
     * The field is read only.
     */
    private boolean readOnly;

    /**
     * The field is mandatory.
     */
    private boolean mandatory;

    /**
     * Maximum length of the field value.
     */
    private int maxLength;

    /**
     * The regular expression to validate the field value.
     */
    private String regularExpresion;

    /**
     * Minimum value of the range.
     */
    private double minValue;

    /**
     * Maximum value of the range.
     */
    private double maxValue;

    /**
     * The field is visible.
     */
    private boolean visible;

    /**
     * The alternative value.
     */
    private String altValue;

    /**
     * Creates a new field from its SOAP representation.
     *
     * @param soapField SOAP serializable object representation.
     */
    public Field(SoapObject soapField) {
        name = SoapValueParser.getStringProperty(soapField, FIELD_NAME);
        description = SoapValueParser.getStringProperty(soapField, FIELD_DESCRIPTION);
        order = SoapValueParser.getIntProperty(soapField, FIELD_ORDER);
        type = SoapValueParser.getIntProperty(soapField, FIELD_TYPE);
        textType = SoapValueParser.getIntProperty(soapField, FIELD_TEXT_TYPE);
        multiline = SoapValueParser.getBooleanProperty(soapField, FIELD_MULTILINE);
        password = SoapValueParser.getBooleanProperty(soapField, FIELD_PASSWORD);
        mask = SoapValueParser.getStringProperty(soapField, FIELD_MASK);
        range = SoapValueParser.getStringProperty(soapField, FIELD_RANGE);
        // The list starts empty, so a missing or malformed "valores" property leaves an empty list
        // rather than null; the outer catch swallows the error.
        values = new ArrayList<>();
        try {
            SoapObject soapArray = (SoapObject) soapField.getProperty(FIELD_VALUES);
            // This local shadows the field. The field is set separately from "numeroElementos" and
            // can differ from values.size().
            int numberOfValues = soapArray.getPropertyCount();
            for (int valueIndex = 0; valueIndex < numberOfValues; valueIndex++) {
                try {
                    // Each entry is expected as a SoapPrimitive holding a String; anything else
                    // falls into the catch.
                    values.add((String) ((SoapPrimitive) soapArray.getProperty(valueIndex)).getValue());
                } catch (Exception e) {
                    // Empty values come as an "anyType" object
                    if (((SoapObject) soapArray.getProperty(valueIndex)).getName().equals("anyType")) {
                        // An "anyType" entry becomes "" so list positions stay aligned. Any other
                        // SoapObject entry is dropped. An entry that is not a SoapObject at all
                        // makes this cast throw to the outer catch, and the remaining entries are
                        // not read.
                        values.add("");
                    }
                }
            }
        } catch (Exception e) {
        }

        numberOfValues = SoapValueParser.getIntProperty(soapField, FIELD_NUMBER_OF_VALUES);
        value = SoapValueParser.getStringProperty(soapField, FIELD_VALUE);
        sort = SoapValueParser.getBooleanProperty(soapField, FIELD_SORT);
        multipleSelection = SoapValueParser.getBooleanProperty(soapField, FIELD_MULTIPLE_SELECTION);
        customText = SoapValueParser.getBooleanProperty(soapField, FIELD_CUSTOM_TEXT);
        readOnly = SoapValueParser.getBooleanProperty(soapField, FIELD_READ_ONLY);
        mandatory = SoapValueParser.getBooleanProperty(soapField, FIELD_MANDATORY);
        maxLength = SoapValueParser.getIntProperty(soapField, FIELD_MAX_LENGTH);
        regularExpresion = SoapValueParser.getStringProperty(soapField, FIELD_REGULAR_EXP);
        minValue = SoapValueParser.getDoubleProperty(soapField, FIELD_RANGE_MIN);
        maxValue = SoapValueParser.getDoubleProperty(soapField, FIELD_RANGE_MAX);
        visible = SoapValueParser.getBooleanProperty(soapField, FIELD_IS_VISIBLE);
        // The alternate value never comes from the response; it is set later through setAltValue.
        // getWatermark reads it as a file path for PHOTO_DRAW.
        altValue = "";
    }

    /**
     * Arguments must follow FormField's constructor order. maxLength goes last even though it is
     * read earlier.
     */
    public FormField generateFormField() {
        return new FormField(name, description, order, type, textType, multiline, password, mask, range, values, numberOfValues, value, sort, multipleSelection,
                customText, readOnly, mandatory, regularExpresion, minValue, maxValue, altValue, maxLength);
    }

    public String getAltValue() {
        return altValue;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The outer switch is on type and the inner one is on textType, because their constants
     * overlap. An unknown code yields "". For example, type 4 with textType 113 gives "IMAGE", but
     * type 4 with textType 999 gives "".
     */
    public String getFieldTypeName() {
        String typeName = "";
        switch (type) {
            case TEXT_FIELD:
                switch (getTextType()) {
                    case TEXT:
                    case NUMBER:
                    case DATE:
                    case TIME:
                    case PERCENTAGE:
                    case BUTTON:
                    case TITLE:
                    case LABEL:
                    case GPS:
                    case CIF_NIF_NIE:
                    case DNI:
                    case CIF:
                    case NIE:
                    case POSTAL_CODE:
                    case PHONE:
                    case INTERNATIONAL_PHONE:
                    case EMAIL:
                    case DATE_TIME:
                    case QR:
                    case BARCODE:
                    case ATTACHMENT:
                    case IBAN:
                        typeName = "TEXT";
                        break;
                    case DRAW:
                    case IMAGE:
                    case PHOTO:
                    case PHOTO_DRAW:
                        typeName = "IMAGE";
                        break;
                }
                break;
            case RADIOGROUP_FIELD:
                typeName = "RADIOGROUP";
                break;
            case LISBOX_FIELD:
                typeName = "COMBO";
                break;
            case CHECKBOX_FIELD:
                typeName = "CHECKS";
                break;
            case SIGN_FIELD:
                typeName = "SIGN";
                break;
            case SWITCH_FIELD:
                typeName = "SWITCH";
                break;
        }
        return typeName;
    }

    /**
     * Obtiene en número de línea del campo.
     *
     * @return El número de línea del campo o -1 si el nombre esta mal compuesto.
     */
    public int getLineNumber() {
        // The line number is the numeric suffix after the last dot. "firma.2" gives 2. "firma"
        // gives -1 with nothing logged. "a.b" gives -1 after logging the parse error.
        int lineNumber = -1;
        int i = this.name.lastIndexOf(".");
        if (i > -1) {
            try {
                lineNumber = Integer.parseInt(this.name.substring(i + 1));
            } catch (Exception e) {
                SystemUtils.Companion.logException(e);
            }
        }
        return lineNumber;
    }

    public String getMask() {
        return mask;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public double getMaxValue() {
        return maxValue;
    }

    public double getMinValue() {
        return minValue;
    }

    /**
     * Devuelve el nombre del campo.
     *
     * @return El nombre del campo.
     */
    public String getName() {
        return name;
    }

    /**
     * Obtiene el nombre del campo sin el número final de la composición del nombre.
     *
     * @return El nombre del campo sin número.
     */
    public String getNameWithoutNumber() {
        // The suffix is parsed only to check that it is numeric. "nombre.0" gives "nombre".
        // "nombre" and "a.b" both give "", not the full name.
        String name = "";
        int i = this.name.lastIndexOf(".");
        if (i > -1) {
            try {
                Integer.parseInt(this.name.substring(i + 1));
                name = this.name.substring(0, i);
            } catch (Exception e) {
                SystemUtils.Companion.logException(e);
            }
        }
        return name;
    }

    public int getNumberOfValues() {
        return numberOfValues;
    }

    public int getOrder() {
        return order;
    }

    public String getRange() {
        return range;
    }

    public String getRegularExpresion() {
        return regularExpresion;
    }

    public int getTextType() {
        return textType;
    }

    public int getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public ArrayList<String> getValues() {
        return values;
    }

    /**
     * DRAW decodes value as a Base64 image, and PHOTO_DRAW loads the image at the path held in
     * altValue. Other types, and any failure, return null; failures are logged.
     */
    public Bitmap getWatermark() {
        Bitmap watermark = null;
        if (getType() == TEXT_FIELD) {
            if (getTextType() == DRAW) {
                try {
                    byte[] bytesArray = Base64.decode(value, Base64.DEFAULT);
                    watermark = BitmapFactory.decodeByteArray(bytesArray, 0, bytesArray.length);
                } catch (Exception e) {
                    SystemUtils.Companion.logException(e);
                }
            }
            if (getTextType() == PHOTO_DRAW) {
                try {
                    watermark = ImageUtils.loadBitmapFromPath(getAltValue());
                } catch (Exception e) {
                    SystemUtils.Companion.logException(e);
                }
            }
        }
        return watermark;
    }

    public boolean isCustomText() {
        return customText;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public boolean isMultiline() {
        return multiline;
    }

    public boolean isMultipleSelection() {
        return multipleSelection;
    }

    public boolean isPassword() {
        return password;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean isSort() {
        return sort;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setAltValue(String altValue) {
        this.altValue = altValue;
    }

    public void setMaxValue(double maxValue) {
        this.maxValue = maxValue;
    }

    public void setRegularExpresion(String regularExpresion) {
        this.regularExpresion = regularExpresion;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Comparador de campos para su ordenación según el valor del campo orden.
     */
    public static class FieldSorter implements Comparator {

        /**
         * Raw Comparator: any argument that is not a Field throws ClassCastException. Comparing
         * instead of subtracting avoids int overflow when orders lie far apart.
         */
        @Override
        public int compare(Object object1, Object object2) {

            Field field1 = (Field) object1;
            Field field2 = (Field) object2;

            int order1 = field1.getOrder();
            int order2 = field2.getOrder();

            if (order1 < order2) {
                return -1;
            } else if (order1 == order2) {
                // Equal orders compare as 0, so the stable Collections.sort keeps their original
                // relative order.
                return 0;
            } else {
                return 1;
            }
        }
    }
}
