/*
 * Reads typed values out of ksoap2 response objects. Each getter fetches one named property as
 * text, trims it and parses it, and on any exception it returns a fixed fallback instead of
 * throwing. A missing or malformed field therefore cannot be told apart from the fallback value
 * itself.
 */
package app.util;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

import java.util.Date;

public class SoapValueParser {
    public static boolean getBooleanProperty(SoapObject sObject, String property) {
        boolean result = false;
        try {
            result = Boolean.parseBoolean(sObject.getPropertySafelyAsString(property, "false").trim());
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * A missing or unparseable date falls back to new Date(0), the Unix epoch. getPropertyAsString
     * throws for an absent property, which lands in the same fallback.
     */
    public static Date getDateProperty(SoapObject sObject, String property) {
        Date result = new Date(0);
        try {
            result = DateUtils.parseDate(sObject.getPropertyAsString(property).trim());
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * The fallback Double.MIN_VALUE is the smallest positive double, not the most negative one.
     */
    public static double getDoubleProperty(SoapObject sObject, String property) {
        double result = Double.MIN_VALUE;
        try {
            result = Double.parseDouble(sObject.getPropertyAsString(property).trim());
        } catch (Exception ex) {
        }
        return result;
    }

    public static int getIntProperty(SoapObject sObject, String property) {
        int result = 0;
        try {
            result = Integer.parseInt(sObject.getPropertySafelyAsString(property, "0").trim());
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * An unparseable value also yields defaultValue.
     */
    public static int getIntPropertyOrDefault(SoapObject sObject, String property, int defaultValue) {
        int result = defaultValue;
        try {
            result = Integer.parseInt(sObject.getPropertySafelyAsString(property, String.valueOf(defaultValue)).trim());
        } catch (Exception ex) {
        }
        return result;
    }

    public static long getLongProperty(SoapObject sObject, String property) {
        long result = 0;
        try {
            result = Long.parseLong(sObject.getPropertySafelyAsString(property, "0").trim());
        } catch (Exception ex) {
        }
        return result;
    }

    public static String getStringValue(SoapPrimitive sValue) {
        String result = "";
        try {
            result = (String) sValue.getValue();
            result = result.trim();
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * The literal text anyType{} is mapped to an empty string, as is a missing property.
     */
    public static String getStringProperty(SoapObject sObject, String property) {
        String result = "";
        try {
            result = sObject.getPropertySafelyAsString(property, "").trim();
        } catch (Exception ex) {
        }
        return result.equals("anyType{}") ? "" : result;
    }
}
