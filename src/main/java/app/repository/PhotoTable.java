package app.repository;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welrotix.form.model.File;
import com.welrotix.utilities.SystemUtils;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Static helpers for the Photo table. Errors are swallowed and reported as false, null or an empty
 * list rather than thrown.
 */
public class PhotoTable {

    /**
     * Creates the table
     * @param db        Database instance
     * @return          Returns true if the table was created
     */
    public static boolean createTable(SQLiteDatabase db) {

        boolean success = false;

        try {
            // There is no IF NOT EXISTS, so this fails and returns false when the table is already
            // there. The key (nombreCampo, idFormulario) allows at most one photo per field of a
            // form.
            db.execSQL(
                "CREATE TABLE Photo(" +
                    "nombreAdjunto TEXT, " +
                    "nombreCampo TEXT, " +
                    "listo INTEGER, " +
                    "idEstadoDestino INTEGER, " +
                    "idFormulario TEXT, " +

                    "PRIMARY KEY (nombreCampo, idFormulario)" +
                ")"
            );

            success = true;
        } catch (Exception e) {
            // Nothing to be done here...
        }

        return success;
    }

    /**
     * Deletes a file from the database
     * @param db    Database instance
     * @param file  File instance
     * @return      True if the file was deleted
     */
    public static boolean deleteByFile(SQLiteDatabase db, File file) {

        boolean success = false;

        try {
            // true only means no exception was thrown. Matching zero rows still returns true.
            db.delete(
                "Photo",
                "idFormulario = ? AND nombreCampo = ?",
                new String[] { file.getFormId(), file.getFieldName() }
            );

            success = true;
        } catch (Exception e) {
            // Nothing to be done here...
        }

        return success;
    }

    /**
     * Deletes a file from the database by its form ID and field name
     * @param db            Database instance
     * @param formId        ID of the form to which this photo belongs.
     * @param fieldName     Name of the field linked to this photo
     * @return              True if the file was deleted
     */
    public static boolean deleteByField(SQLiteDatabase db, String formId, String fieldName) {
        boolean success = false;

        try {
            db.delete(
                "Photo",
                "idFormulario = ? AND nombreCampo = ?",
                new String[] { formId, fieldName }
            );

            success = true;
        } catch (Exception e) {
            // Nothing to be done here...
        }

        return success;
    }

    /**
     * Deletes all the files of a form from the database
     * @param db            Database instance
     * @param formId        ID of the form
     * @return              True if the action is successful, false otherwise
     */
    public static boolean deleteByFormId(SQLiteDatabase db, String formId) {

        boolean success = false;

        try {
            // Removes every photo of the form whatever its ready flag. Zero matches still return
            // true.
            db.delete(
                "Photo",
                "idFormulario = ?",
                new String[] { formId }
            );

            success = true;
        } catch (Exception e) {
            // Nothing to be done here...
        }

        return success;
    }

    /**
     * Drops the photo table
     * @param db        Database instance
     * @return          True if the table is dropped.
     */
    public static boolean dropTable(SQLiteDatabase db) {
        boolean success = false;

        try {
            // IF EXISTS lets a missing table count as dropped, so recreateTable goes on to create
            // it.
            db.execSQL("DROP TABLE IF EXISTS Photo");
            success = true;
        } catch (Exception e) {
            // Nothing to be done here...
        }

        return success;
    }

    /**
     * Retrieves all the ready photos
     * @param db        Database instance
     * @return          Cursor instance with the photos
     */
    public static Cursor queryReady(SQLiteDatabase db) {

        Cursor cursor = null;

        try {
            // All three queries share this column list and order, since their rows are all read by
            // File(cursor).
            cursor = db.rawQuery(
                "SELECT nombreAdjunto, nombreCampo, idFormulario, idEstadoDestino, listo " +
                    "FROM Photo " +
                    "WHERE listo = 1",
                null
            );
        } catch (Exception e) {
            // On failure the cursor is null. Callers' moveToNext then throws inside their own try,
            // giving an empty result.
            SystemUtils.Companion.logThrowable(e);
        }

        return cursor;
    }


    /**
     * Retrieves the photos in the database matching the given name and form.
     * @param db            Database instance
     * @param formId        ID of the form
     * @param fieldName     Name of the field
     * @return              A cursor with the result of the query
     */
    public static Cursor queryByField(SQLiteDatabase db, String formId, String fieldName) {
        Cursor cursor = null;

        try {
            // Returns null if the query throws. findFile relies on its catch for that case.
            cursor = db.rawQuery(
                "SELECT nombreAdjunto, nombreCampo, idFormulario, idEstadoDestino, listo " +
                    "FROM Photo " +
                    "WHERE idFormulario = ? AND nombreCampo = ?",
                new String[] { formId, fieldName }
            );
        } catch (Exception e) {
            // Nothing to be done here...
        }

        return cursor;
    }

    /**
     * Retrieves the photos in the database matching the given ID.
     * @param db        Database instance
     * @param formId    ID of the form
     * @return          A cursor with the result of the query
     */
    public static Cursor queryByFormId(SQLiteDatabase db, String formId) {

        Cursor cursor = null;

        try {

            String sql =
                "SELECT nombreAdjunto, nombreCampo, idFormulario, idEstadoDestino, listo " +
                    "FROM Photo " +
                    "WHERE idFormulario = ?";

            String[] selectionArgs = new String[] { formId };

            cursor = db.rawQuery(sql, selectionArgs);

        } catch (Exception e) {
            // Nothing to be done here...
        }

        return cursor;
    }

    /**
     * Finds a file searching by the formId and the column name.
     * @param db        Database instance
     * @param formId    ID of the form
     * @param fieldName Name of the field
     * @return          The last matching file, null if there is none
     */
    public static File findFile(SQLiteDatabase db, String formId, String fieldName) {

        File match = null;

        try {
            Cursor cursor = queryByField(db, formId, fieldName);

            // Keeps the last row read. Under the primary key at most one row can match anyway.
            while (cursor.moveToNext()) {
                match = new File(cursor);
            }

            cursor.close();
        } catch (Exception e) {
            SystemUtils.Companion.logThrowable(e);
        }

        return match;
    }

    /**
     * Finds all the ready photos in the database and returns these in an ArrayList
     * @param db        Database instance
     * @return          ArrayList with the matching photos
     */
    public static ArrayList<File> getReadyFiles(SQLiteDatabase db) {

        ArrayList<File> files = new ArrayList<>();

        try {
            Cursor cursor = queryReady(db);

            while (cursor.moveToNext()) {
                files.add((new File(cursor)));
            }

            cursor.close();
        } catch (Exception e) {
            SystemUtils.Companion.logThrowable(e);
        }

        return files;
    }

    /**
     * Finds all the photos in the database by their form ID and returns these in an ArrayList
     * @param db        Database instance
     * @param formId    ID of the form
     * @return          ArrayList with the matching photos
     */
    public static ArrayList<File> getFilesByFormId(SQLiteDatabase db, String formId) {
        ArrayList<File> files = new ArrayList<>();

        try {
            Cursor cursor = queryByFormId(db, formId);
            while (cursor.moveToNext()) {
                files.add((new File(cursor)));
            }

            cursor.close();
        } catch (Exception e) {
            SystemUtils.Companion.logThrowable(e);
        }

        return files;
    }

    /**
     * Retrieves the form IDs of the ready photos and returns them in an array.
     * @param db        Database instance
     * @return          All form IDs
     */
    public static String[] getFormIds(SQLiteDatabase db) {

        // Only ready photos contribute to the result.
        ArrayList<File> files = getReadyFiles(db);
        // Duplicates collapse, e.g. ready photos of forms A, A and B give two ids. The array order
        // follows HashSet iteration, so it is not stable.
        HashSet<String> formIds = new HashSet<>();
        int i = 0;

        for (File file : files) {
            formIds.add(file.getFormId());
        }

        String[] ids = new String[formIds.size()];

        for (String id : formIds) {
            ids[i] = id;
            i++;
        }

        return ids;
    }

    /**
     * Saves all the information of the photo
     * @param db        Database instance
     * @param file      File instance
     * @return          True if successful, false otherwise.
     */
    public static boolean saveFile(SQLiteDatabase db, File file) {
        boolean success = false;
        ContentValues values = new ContentValues();

        values.put("nombreAdjunto", file.getFileName());
        values.put("nombreCampo", file.getFieldName());
        values.put("idFormulario", file.getFormId());
        values.put("idEstadoDestino", file.getEndState());
        // The boolean is stored as 1 or 0, which the listo = 1 filters depend on.
        values.put("listo", file.isReady());

        try {
            // Replace deletes any row with the same field and form before inserting, so saving a
            // field again overwrites its photo.
            db.replaceOrThrow("Photo", null, values);
            success = true;
        } catch (Exception e) {
            // Nothing to be done here...
        }

        return success;
    }

    /**
     * Indicates if the form contains exactly 1 ready photo.
     * @param db        Database instance
     * @param formId    ID of the form
     * @return          True if there is exactly one, false otherwise.
     */
    public static boolean isFormReady(SQLiteDatabase db, String formId) {
        int count = 0;
        boolean success = false;
        // Counts over all photos of the form. Zero ready, or two or more ready, both give false.
        ArrayList<File> files = getFilesByFormId(db, formId);

        for (File file : files) {
            if (file.isReady()) {
                count++;
            }
        }

        // The form is complete when there is exactly 1 ready photo
        if (count == 1) {
            success = true;
        }

        return success;
    }

    /**
     * Updates the end status for the given form photos
     * @param db        Database instance
     * @param formId    ID of the form
     * @param endState  Destination status for all the photos
     * @return          True if successful, false otherwise.
     */
    public static boolean updateEndState(SQLiteDatabase db, String formId, int endState) {

        boolean success = false;

        try {
            ContentValues values = new ContentValues();
            values.put("idEstadoDestino", endState);
            // Applies to every photo of the form. Matching zero rows still returns true.
            db.update("Photo", values, "idFormulario = ?", new String[] { formId });
            success = true;
        } catch (Exception e) {
            // Nothing to be done here...
        }

        return success;
    }

    /**
     * Drops the current photo table and creates a new one.
     * @param db    Database instance
     * @return      True if successful, false otherwise
     */
    public static boolean recreateTable(SQLiteDatabase db) {
        // Create is attempted only after a successful drop. A failed drop leaves the old table and
        // returns false.
        boolean success = dropTable(db);

        if (success) {
            success = createTable(db);
        }

        return success;
    }

    /**
     * Updates the photo files with the new form ID and sets them to ready.
     * @param db         Database instance
     * @param oldFormId  Current form ID
     * @param newFormId  New form ID
     * @return           True if the files where updated
     */
    public static boolean updateFormId(SQLiteDatabase db, String oldFormId, String newFormId) {

        boolean success = false;

        try {
            ContentValues values = new ContentValues();
            values.put("idFormulario", newFormId);
            values.put("listo", 1);
            // If newFormId already has a photo for the same field, the key conflict makes update
            // throw and false is returned.
            db.update("Photo", values, "idFormulario = ?", new String[] { oldFormId });
            success = true;
        } catch (Exception e) {
            // Nothing to be done here...
        }

        return success;
    }

    /**
     * Updates the ready flag of the given form's photo files.
     * @param db        Database instance
     * @param formId    ID of the form
     * @return          True if successful, false otherwise
     */
    public static boolean markReady(SQLiteDatabase db, String formId) {

        boolean success = false;

        try {
            ContentValues values = new ContentValues();
            values.put("listo", 1);
            // Only sets the flag. A form with no photos still returns true.
            db.update("Photo", values, "idFormulario = ?", new String[] { formId });
            success = true;
        } catch (Exception e) {
            // Do nothing
        }

        return success;
    }
}
