package app.util;

import app.util2.DateUtils;

import java.util.Date;

/**
 * Texts of date, time and date-time field values: the same texts the form stores and sends.
 */
public class DateFormats {
    public static String formatDate(Date date) {
        return DateUtils.formatDate(date);
    }

    public static String formatTime(Date date) {
        return DateUtils.formatTime(date);
    }

    public static String formatDateTime(Date date) {
        return DateUtils.formatDateTime(date);
    }
}
