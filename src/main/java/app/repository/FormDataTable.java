package app.repository;

import android.database.sqlite.SQLiteDatabase;

/**
 * Only a drop exists here; the table is removed during the database rebuild and never created.
 */
public class FormDataTable {

    /**
     * Drops the form data table
     * @param db        Database instance
     * @return          True if the table is dropped.
     */
    public static boolean dropTable(SQLiteDatabase db) {

        boolean success = false;

        try {
            db.execSQL("DROP TABLE IF EXISTS FormData");
            success = true;
        } catch (Exception e) {
            // Nothing to be done here...
        }

        return success;
    }
}
