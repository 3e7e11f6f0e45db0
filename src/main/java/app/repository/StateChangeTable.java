package app.repository;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.util.DateUtils;

import com.welrotix.form.model.Form;
import com.welrotix.form.model.StateChange;
import com.welrotix.utilities.ObjectSerializer;
import com.welrotix.utilities.SystemUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Static helpers for the StateChange table. Errors are swallowed and reported as false, null or an
 * empty list.
 */
public class StateChangeTable {

    /**
     * Creates the table
     * @param db        Database instance
     * @return          Returns true if the table was created
     */
    public static boolean createTable(SQLiteDatabase db) {

        boolean success = false;

        try {
            // The key (id, estadoFinal) lets one form hold several pending changes as long as
            // their end states differ. saveChange overwrites the row with the same pair.
            db.execSQL(

                "CREATE TABLE StateChange(" +
                    "id TEXT, " +
                    "idPlantilla INTEGER, " +
                    "idTransaccion TEXT, " +
                    "nombre TEXT, " +
                    "idUsuario TEXT, " +
                    "fechaEnvio TEXT, " +
                    "Campos TEXT, " +
                    "estadoInicio INTEGER, " +
                    "estadoFinal INTEGER, " +
                    "listo INTEGER, " +
                    "PRIMARY KEY (id, estadoFinal)" +
                ")"

            );

            success = true;
        } catch (Exception e) {
            // Nothing to be done here...
        }

        return success;
    }

    /**
     * Deletes a pending change from the database
     * @param db        Database instance
     * @param change    StateChange instance
     * @return          True if the state was deleted
     */
    public static boolean deleteChange(SQLiteDatabase db, StateChange change) {

        boolean success = false;

        try {
            // Arguments bind as text. The INTEGER affinity of estadoFinal converts them, so "5"
            // matches a stored 5.
            db.delete(
                "StateChange",
                "id = ? AND estadoFinal = ?",
                new String[] { change.getFormId(), Integer.toString(change.getEndState()) }
            );

            success = true;
        } catch (Exception e) {
            // Nothing to be done here...
        }

        return success;
    }

    /**
     * Drops the state change table
     * @param db        Database instance
     * @return          True if the table is dropped.
     */
    public static boolean dropTable(SQLiteDatabase db) {
        boolean success = false;

        try {
            db.execSQL("DROP TABLE IF EXISTS StateChange");
            success = true;
        } catch (Exception e) {
            // Nothing to be done here...
        }

        return success;
    }

    /**
     * Retrieves all the ready state changes
     * @param db        Database instance
     * @return          Cursor instance with the states
     */
    public static Cursor queryReady(SQLiteDatabase db) {

        Cursor cursor = null;

        try {
            // This column order is shared with queryByIdAndEndState, since both are read by
            // StateChange(cursor).
            cursor = db.rawQuery(

                "SELECT " +
                    "id, " +
                    "idPlantilla, " +
                    "idTransaccion, " +
                    "nombre, " +
                    "idUsuario, " +
                    "fechaEnvio, " +
                    "Campos, " +
                    "estadoInicio, " +
                    "estadoFinal, " +
                    "listo " +
                "FROM StateChange " +
                "WHERE listo = 1",

                null
            );
        } catch (Exception e) {
            // The cursor stays null on failure. Callers' moveToNext then throws inside their own
            // try.
            SystemUtils.Companion.logThrowable(e);
        }

        return cursor;
    }

    /**
     * Retrieves the state changes in the database matching the given ID and end state.
     * @param db        Database instance
     * @param formId    ID of the form
     * @param endState  End state value
     * @return          A cursor with the result of the query
     */
    public static Cursor queryByIdAndEndState(SQLiteDatabase db, String formId, int endState) {

        Cursor cursor = null;

        try {
            cursor = db.rawQuery(

                "SELECT " +
                    "id, " +
                    "idPlantilla, " +
                    "idTransaccion, " +
                    "nombre, " +
                    "idUsuario, " +
                    "fechaEnvio, " +
                    "Campos, " +
                    "estadoInicio, " +
                    "estadoFinal, " +
                    "listo " +

                "FROM StateChange " +
                "WHERE id = ? AND estadoFinal = ?",

                new String[] { formId, Integer.toString( endState ) }

            );
        } catch (Exception e) {
            SystemUtils.Companion.logThrowable(e);
        }

        return cursor;
    }

    /**
     * Returns a ready state change with start state 7, if there is any available.
     * @param db        Database instance
     * @param blacklist List of form IDs to avoid
     * @return          The state change if any, null otherwise
     */
    public static StateChange findPendingChange(SQLiteDatabase db, ArrayList<String> blacklist) {

        StateChange change;

        try {
            Cursor cursor = queryReady(db);

            // Returns the first row in query order that passes the filter. A null blacklist throws
            // here, is caught, and the method returns null.
            while (cursor.moveToNext()) {

                change = new StateChange(cursor);

                // Only start state 7 is accepted, and the form ID must not be black listed
                if (change.getStartState() == Form.SERVER_DRAFT
                    && !blacklist.contains(change.getFormId())) {
                    cursor.close();
                    return change;
                }
            }
            cursor.close();
        } catch (Exception e) {
            SystemUtils.Companion.logThrowable(e);
        }

        return null;
    }

    /**
     * Retrieves the ready state changes from the database and returns them in an ArrayList.
     * @param db        Database instance
     * @return          ArrayList with the matching state changes
     */
    public static ArrayList<StateChange> getChanges(SQLiteDatabase db) {
        StateChange change;
        ArrayList<StateChange> states = new ArrayList<>();

        try {
            Cursor cursor = queryReady(db);

            while (cursor.moveToNext()) {

                change = new StateChange(cursor);

                // Changes with start state 7 are skipped
                if (change.getStartState() != Form.SERVER_DRAFT) {
                    states.add(change);
                }
            }
            cursor.close();
        } catch (Exception e) {
            SystemUtils.Companion.logThrowable(e);
        }

        return states;
    }

    /**
     * Finds a state change by its form ID and end state.
     * @param db        Database instance
     * @param formId    ID of the form
     * @param endState  End state value
     * @return          StateChange with the matching value
     */
    public static StateChange findChange(SQLiteDatabase db, String formId, int endState) {

        try {
            Cursor cursor = queryByIdAndEndState(db, formId, endState);

            // Only the first row is returned. The primary key allows at most one match.
            while (cursor.moveToNext()) {
                StateChange change = new StateChange(cursor);
                cursor.close();
                return change;
            }
            cursor.close();
        } catch (Exception e) {
            SystemUtils.Companion.logThrowable(e);
        }

        return null;
    }

    /**
     * Saves all the information of the state change
     * @param db        Database instance
     * @param change    StateChange instance
     * @return          True if successful, false otherwise.
     */
    public static boolean saveChange(SQLiteDatabase db, StateChange change) {
        boolean success = false;
        ContentValues values = new ContentValues();
        HashMap data;

        values.put("id", change.getFormId());
        values.put("idPlantilla", change.getTemplateId());
        values.put("idTransaccion", change.getTransactionId());
        values.put("nombre", change.getName());
        values.put("idUsuario", change.getUserId());
        // The send date is stored as text produced by DateUtils.formatDate.
        values.put("fechaEnvio", DateUtils.formatDate(change.getSendDate()));

        // Data
        try {
            data = change.getData();
            // When data is null, or serialization throws, Campos is left out. The replace then
            // stores NULL there and the row is still saved.
            if (data != null) {
                values.put("Campos", ObjectSerializer.serialize(data));
            }
        } catch (Exception e) {
            SystemUtils.Companion.logThrowable(e);
        }

        values.put("estadoInicio", change.getStartState());
        values.put("estadoFinal", change.getEndState());
        // Stored as 1 or 0 so that queryReady's listo = 1 filter matches.
        values.put("listo", change.isReady());

        try {
            // Replace removes any row with the same id and end state before inserting.
            db.replaceOrThrow("StateChange", null, values);
            success = true;
        } catch (Exception e) {
            // Nothing to be done here...
        }

        return success;
    }

    /**
     * Drops the current state change table and creates a new one.
     * @param db    Database instance
     * @return      True if successful, false otherwise
     */
    public static boolean recreateTable(SQLiteDatabase db) {
        boolean success = dropTable(db);

        if (success) {
            success = createTable(db);
        }

        return success;
    }

    /**
     * Replaces the ID of the state changes.
     * @param db        Database instance.
     * @param oldId     Current ID
     * @param newId     New ID
     * @return          True if the IDs where updated.
     */
    public static boolean updateId(SQLiteDatabase db, String oldId, String newId) {

        boolean success = false;

        try {
            ContentValues values = new ContentValues();
            values.put("id", newId);
            // Renames the rows of every end state of the form. If newId already has a row with the
            // same end state, update throws and false is returned.
            db.update("StateChange", values,"id = ?", new String[] { oldId });
            success = true;
        } catch (Exception e) {
            // Nothing to be done here...
        }

        return success;
    }

    /**
     * Updates the ready flag of the given form's state changes.
     * @param db        Database instance
     * @param formId    ID of the form
     * @return          True if successful, false otherwise
     */
    public static boolean markReady(SQLiteDatabase db, String formId) {

        boolean success = false;

        try {
            ContentValues values = new ContentValues();
            values.put("listo", 1);
            // Marks every change of the form ready, whatever its end state. Zero matches still
            // return true.
            db.update("StateChange", values, "id = ?", new String[] { formId });
            success = true;
        } catch (Exception e) {
            // Do nothing
        }

        return success;
    }
}
