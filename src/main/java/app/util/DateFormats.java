/*
 * Gives the display texts of field values. The time text comes from DateUtils and the date-time
 * text from DateFormatsKt, while the date text is built here with a new formatter per call.
 */
package app.util;

import com.welrotix.utilities.DateFormatsKt;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Texts of date, time and date-time field values as the form screen shows them, day first. The
 * form stores and sends the texts of DateUtils.
 */
public class DateFormats {
    public static String formatDate(Date date) {
        // Two-digit day and month and a four-digit year, joined by dashes, in the default time
        // zone and locale.
        return new SimpleDateFormat("dd-MM-yyyy").format(date);
    }

    public static String formatTime(Date date) {
        return DateUtils.formatTime(date);
    }

    public static String formatDateTime(Date date) {
        return DateFormatsKt.formatDateTime(date);
    }
}
