package app.util2;

import org.ksoap2.serialization.h_2;
import org.ksoap2.serialization.i_2;

import java.util.Date;

public class SoapValueParser {
    public static boolean getBooleanProperty(h_2 sObject, String property) {
        boolean result = false;
        try {
            // A missing property reads as "false". Any failure also returns false.
            result = Boolean.parseBoolean(sObject.B(property, "false").trim());
        } catch (Exception ex) {
        }
        return result;
    }

    public static Date getDateProperty(h_2 sObject, String property) {
        // On any failure the result is the epoch, Date(0).
        Date result = new Date(0);
        try {
            result = DateUtils.parseDate(sObject.z(property).trim());
        } catch (Exception ex) {
        }
        return result;
    }

    public static double getDoubleProperty(h_2 sObject, String property) {
        // Double.MIN_VALUE is the smallest positive double, about 4.9e-324, not a negative number.
        // It is returned when the property is missing or cannot be parsed.
        double result = Double.MIN_VALUE;
        try {
            result = Double.parseDouble(sObject.z(property).trim());
        } catch (Exception ex) {
        }
        return result;
    }

    public static int getIntProperty(h_2 sObject, String property) {
        int result = 0;
        try {
            result = Integer.parseInt(sObject.B(property, "0").trim().trim());
        } catch (Exception ex) {
        }
        return result;
    }

    public static int getIntPropertyOrDefault(h_2 sObject, String property, int defaultValue) {
        int result = defaultValue;
        try {
            // A missing property yields "0" and so returns 0, not defaultValue. Only unparsable
            // text returns defaultValue.
            result = Integer.parseInt(sObject.B(property, "0").trim().trim());
        } catch (Exception ex) {
        }
        return result;
    }

    public static long getLongProperty(h_2 sObject, String property) {
        long result = 0;
        try {
            result = Long.parseLong(sObject.B(property, "0").trim().trim());
        } catch (Exception ex) {
        }
        return result;
    }

    public static String getStringValue(i_2 sValue) {
        String result = "";
        try {
            // A value that is not a String fails the cast, and "" is returned.
            result = (String) sValue.t();
            result = result.trim();
        } catch (Exception ex) {
        }
        return result;
    }

    public static String getStringProperty(h_2 sObject, String property) {
        String result = "";
        try {
            result = sObject.B(property, "").trim();
        } catch (Exception ex) {
        }
        // The literal text anyType{} is treated as empty.
        return result.equals("anyType{}") ? "" : result;
    }
}
