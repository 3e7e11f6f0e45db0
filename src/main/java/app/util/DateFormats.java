package app.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/** The texts the date, time and date-time fields show. */
public class DateFormats {

    public static String formatDate(Date date) {
        return new SimpleDateFormat("dd/MM/yyyy").format(date);
    }

    public static String formatTime(Date date) {
        return new SimpleDateFormat("HH:mm").format(date);
    }

    public static String formatDateTime(Date date) {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm").format(date);
    }
}
