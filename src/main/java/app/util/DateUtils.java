/*
 * Converts between Dates and texts with three patterns: the year-first date-time, a bare time and
 * a 14-digit timestamp. Every format and parse builds a new SimpleDateFormat, so no formatter is
 * shared between calls, and the default time zone and locale apply. The texts carry no zone, so
 * they are read in the device's zone. The many public names are aliases that share these three
 * patterns.
 */
package app.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date texts of the server messages, the database and the field values. Dates are written
 * year first ("2024-05-31T14:05:09"), so stored dates sort as text and compare with SQLite's
 * date('now', ...).
 */
public class DateUtils {
    private static final String DATE = "yyyy-MM-dd'T'HH:mm:ss";
    private static final String TIME = "HH:mm:ss";
    private static final String TIMESTAMP = "yyyyMMddHHmmss";

    private static String format(String pattern, Date date) {
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * SimpleDateFormat parses leniently and may stop before the text ends, so a suffix after the
     * seconds is ignored and a day past the month's end rolls into the next month; only text that
     * fails outright reaches the catch.
     */
    private static Date parse(String pattern, String text) {
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException ex) {
            throw new IllegalArgumentException("Not a date: " + text, ex);
        }
    }

    public static String format(Date date) {
        return format(DATE, date);
    }

    public static String formatDate(Date date) {
        return format(DATE, date);
    }

    public static String formatSendDate(Date date) {
        return format(DATE, date);
    }

    public static String formatDateTime(Date date) {
        return format(DATE, date);
    }

    public static String formatTime(Date date) {
        return format(TIME, date);
    }

    public static Date parseDate(String text) {
        return parse(DATE, text);
    }

    public static Date parseSendDate(String text) {
        return parse(DATE, text);
    }

    public static Date parseDateTime(String text) {
        return parse(DATE, text);
    }

    public static Date parseTime(String text) {
        return parse(TIME, text);
    }

    public static String formatTimestamp(Date date) {
        return format(TIMESTAMP, date);
    }

    /**
     * getTimestamp, formatCurrentDate and getCurrentDate all give the current time as 14 digits;
     * for example, 14:05:09 on any day ends in "140509".
     */
    public static String getTimestamp() {
        return formatTimestamp(new Date());
    }

    public static String formatCurrentDate() {
        return formatTimestamp(new Date());
    }

    public static String getCurrentDate() {
        return formatTimestamp(new Date());
    }
}
