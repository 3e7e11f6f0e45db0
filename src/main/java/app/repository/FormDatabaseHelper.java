package app.repository;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welrotix.form.db.FinishedFormTable;
import com.welrotix.form.db.FormTable;
import com.welrotix.form.ui.helpers.BaseApplication;
import com.welrotix.utilities.SystemUtils;

import java.util.ArrayList;

/**
 * Schema changes are applied by adding missing columns. If any column cannot be added, every table
 * is rebuilt and refilled by the sync calls.
 */
public class FormDatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = FormDatabaseHelper.class.getSimpleName();

    /**
     * Database name
     */
    private static final String DATABASE_NAME = "com_welrotix_form.db";

    /**
     * Database version
     */
    private static final int DATABASE_VERSION = 78;

    /**
     * App context
     */
    private Context context;

    /**
     * Constructor
     * @param context       Context class
     */
    public FormDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Adds a column to a table if it does not exist yet.
     * @param db    Database instance.
     * @param tableName     Name of the table to check
     * @param columnName    Name of the column to add
     * @param columnType    type of the column to add
     * @param defaultValue  Default value for the column after creation
     * @return      True if the column exists or was created, false otherwise.
     */
    private boolean addColumnIfMissing(SQLiteDatabase db, String tableName, String columnName, String columnType, String defaultValue) {

        boolean success = false;
        boolean exist = false;

        // A null or empty type skips every query and returns false, which makes onUpgrade rebuild
        // all tables.
        if (columnType != null && !columnType.equals("")) {

            try {
                Cursor cursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
                if (cursor.moveToFirst()) {
                    do {
                        String foundColumnName = cursor.getString(1);
                        if (foundColumnName != null && foundColumnName.equals(columnName)) {
                            exist = true;
                            break;
                        }
                    } while (cursor.moveToNext());
                }

                cursor.close();
            } catch (Exception e) {
                SystemUtils.Companion.logWithThrowable("Find column: " + tableName + ", " + columnName, e);
            }

            // exist is still false when the lookup above threw, so the column is added anyway. If
            // the column is in fact present, ALTER fails and false is returned.
            if (!exist) {

                String defaultClause;

                // An empty default adds no DEFAULT clause. A text default must carry its own
                // quotes, e.g. "''" gives DEFAULT ''.
                if (defaultValue != null && !defaultValue.equals("")) {
                    defaultClause = "DEFAULT " + defaultValue;
                } else {
                    defaultClause = "";
                }

                try {
                    db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + columnType + " " + defaultClause);
                    success = true;
                    SystemUtils.Companion.logMessage("Column created: " + tableName + ", " + columnName);
                } catch (Exception e) {
                    SystemUtils.Companion.logWithThrowable("Create column: " + tableName + ", " + columnName, e);
                }

            }
            // Column exists
            else {
                success = true;
                SystemUtils.Companion.logMessage("Create column (column exists): " + tableName + ", " + columnName);
            }
        }
        // Wrong data
        else {
            SystemUtils.Companion.logMessage("Create column (type error): " + tableName + ", " + columnName);
        }

        return success;
    }

    /**
     * Recreates the database tables
     * @param db    Database instance
     */
    private void recreateTables(SQLiteDatabase db) {
        // Every table is dropped and rebuilt, so all local rows are lost. FormData is only
        // dropped, and onCreate does not create it either.
        TemplateTable.recreateTable(db);
        FormTable.resetTable(db);
        PhotoTable.recreateTable(db);
        FormDataTable.dropTable(db);
        FinishedFormTable.recreateTable(db);
        StateChangeTable.recreateTable(db);
        // The syncs run only after every table exists again.
        BaseApplication.formEngine.cleanLastSignPendingFormsChange();
        BaseApplication.formEngine.cleanLastTemplateDraftChange();
        BaseApplication.formEngine.cleanLastChange();
        BaseApplication.formEngine.cleanLastDraftChange();
        BaseApplication.formEngine.cleanLastFinishedFormsChange();
    }

    /**
     * Creates the tables of the database.
     * @param db The database.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Creation order has no dependency between tables. FormData is not part of a fresh schema.
        TemplateTable.createTable(db);
        FormTable.createTable(db);
        PhotoTable.createTable(db);
        StateChangeTable.createTable(db);
        FinishedFormTable.createTable(db);
    }

    /**
     * Adds the missing columns and recreates the tables if any column could not be added.
     * @param db The database.
     * @param oldVersion The old database version.
     * @param newVersion The new database version.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        SystemUtils.Companion.logMessage(String.format("SQLiteDatabase.onUpgrade(%d -> %d)", oldVersion, newVersion));

        boolean success = true;

        // Columns array
        ArrayList<String> tableArray = new ArrayList<>();
        ArrayList<String> columnArray = new ArrayList<>();
        ArrayList<String> typeArray = new ArrayList<>();
        ArrayList<String> defaultValueArray = new ArrayList<>();

        String table;

        table = "Template";
        tableArray.add(table);
        columnArray.add("mostrarPantallaNombreFichero");
        typeArray.add("INTEGER");
        defaultValueArray.add("1");

        table = "Template";
        tableArray.add(table);
        columnArray.add("esOnline");
        // SQLite rejects ADD COLUMN with NOT NULL unless a non-null default is given, so the "1"
        // is required here.
        typeArray.add("INTEGER NOT NULL");
        defaultValueArray.add("1");

        table = "Template";
        tableArray.add(table);
        columnArray.add("Condicionales");
        typeArray.add("TEXT");
        // No DEFAULT clause is added, so existing rows get NULL in this column.
        defaultValueArray.add("");

        // These syncs run on every upgrade, before any column is touched and whatever the column
        // results are.
        BaseApplication.formEngine.cleanLastSignPendingFormsChange();
        BaseApplication.formEngine.cleanLastTemplateDraftChange();

        table = "Form";
        tableArray.add(table);
        columnArray.add("idUnico");
        typeArray.add("TEXT");
        // The quotes make the SQL read DEFAULT ''. An unquoted empty string would drop the clause
        // and leave NULL.
        defaultValueArray.add("''");

        table = "FinishedForm";
        tableArray.add(table);
        columnArray.add("idUnico");
        typeArray.add("TEXT");
        defaultValueArray.add("''");

        // Add all the columns
        for (int i = 0; i < columnArray.size(); i++) {

            // Every column is tried even after a failure. A single false is enough to trigger the
            // rebuild below.
            if (addColumnIfMissing(db, tableArray.get(i), columnArray.get(i), typeArray.get(i), defaultValueArray.get(i))) {
                String message = "DB newVersion: " + newVersion + ", Table " + tableArray.get(i) + ", Column " + columnArray.get(i) + " processed";
                SystemUtils.Companion.logMessage(message);
            } else {
                success = false;
            }
        }

        // If any column could not be added, the tables are recreated.
        if (!success) {
            recreateTables(db);
        }
    }

}
