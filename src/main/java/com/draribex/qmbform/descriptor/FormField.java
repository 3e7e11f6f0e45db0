/*
 * Holds one form field's definition: its name, description, display flags, text-type code, limits,
 * and its current and alternate values, all set through the constructor. Views read it through
 * getters. A few methods derive answers from the stored codes: getIndex parses a numeric suffix
 * from the name, isFileField tests type and text-type codes, and getBitmap decodes an image value
 * held as Base64 text. It is Serializable, so every stored field, including the values list, must
 * stay serializable.
 */
package com.draribex.qmbform.descriptor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.welrotix.utilities.SystemUtils;

import java.io.Serializable;
import java.util.ArrayList;

public class FormField implements Serializable {
    private static final String TAG = FormField.class.getSimpleName();

    private String description;
    private String name;
    private int type;
    private int textType;

    private boolean multiline;
    private boolean password;

    private int order;

    private String mask;
    private String range;

    private ArrayList<String> values;
    private int numberOfValues;

    private String value;

    private boolean sort = false;
    private boolean multipleSelection;
    private boolean customText;
    private boolean readOnly;
    private boolean mandatory;

    private String regularExpresion;
    private double minValue;

    private double maxValue;
    private String altValue;
    private int maxLength;

    /**
     * Stores each argument as given, and the values list is kept by reference, so later changes by
     * the caller show here. value2 becomes the alternate value, and regularExpression is stored in
     * regularExpresion, which getPattern and getRegularExpression both return.
     */
    public FormField(String name, String description, int order, int type, int textType, boolean multiline,
                     boolean password, String mask, String range, ArrayList<String> values, int numberOfValues, String value, boolean sort, boolean multipleSelection, boolean customText, boolean readOnly, boolean mandatory, String regularExpression, double minValue, double maxValue, String value2, int maxLength) {

        this.name = name;
        this.description = description;
        this.order = order;
        this.type = type;
        this.textType = textType;
        this.multiline = multiline;
        this.password = password;
        this.mask = mask;
        this.range = range;
        this.values = values;
        this.numberOfValues = numberOfValues;
        this.value = value;
        this.sort = sort;
        this.multipleSelection = multipleSelection;
        this.customText = customText;
        this.readOnly = readOnly;
        this.mandatory = mandatory;
        this.regularExpresion = regularExpression;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.altValue = value2;
        this.maxLength = maxLength;
    }

    /**
     * Reads the number after the last dot of the name. "items.3" gives 3, a name with no dot gives
     * -1, and "items.x" fails to parse, is logged and also gives -1. The name must be non-null,
     * because lastIndexOf runs outside the try.
     */
    public int getIndex() {
        int index = -1;
        int i = name.lastIndexOf(".");
        try {
            if (i > -1) index = Integer.parseInt(name.substring(i + 1));
        } catch (Exception e) {
            SystemUtils.Companion.logException(e);
        }
        return index;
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

    /** Largest attachment size in bytes; the maximum value, Double.MIN_VALUE when unset. */
    public double getMaxSize() {
        return maxValue;
    }

    /** The attachment extensions or the calculated field's formula, kept in the regular expression. */
    public String getPattern() {
        return regularExpresion;
    }

    public int getOrder() {
        return order;
    }

    public String getRegularExpression() {
        return regularExpresion;
    }

    public int getTextType() {
        return textType;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    /**
     * Decodes only when type is 4 and text type is 113. Any other field, or a decode that throws,
     * yields null, and BitmapFactory also returns null for bytes it cannot read as an image.
     */
    public Bitmap getBitmap() {
        // the value holds a Base64-encoded image
        if (getType() == 4 && getTextType() == 113) {
            try {
                byte[] imageByteArray = Base64.decode(value, Base64.DEFAULT);
                return BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.length);
            } catch (Exception e) {
                SystemUtils.Companion.logException(e);
            }
        }

        return null;
    }

    /**
     * True only for type 4 combined with one of the five listed text types, 113 among them, so
     * every field that getBitmap decodes also counts as a file field.
     */
    public boolean isFileField() {
        if (type == 4) {
            if (textType == 102 ||
                    textType == 101 ||
                    textType == 113 ||
                    textType == 116 ||
                    textType == 117
            ) return true;
        }

        return false;
    }

    public boolean isMultiline() {
        return multiline;
    }

    public boolean isPassword() {
        return password;
    }

    public boolean isReadOnly() {
        return readOnly;
    }
}
