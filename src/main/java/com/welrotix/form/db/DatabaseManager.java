/*
 * Holds one process-wide SQLiteDatabase handle behind a singleton that must be set up with
 * initializeInstance before getInstance is called. openDatabase and closeDatabase share that
 * single handle, and recreateTables rebuilds the app's tables through it.
 */
package com.welrotix.form.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.repository.PhotoTable;
import app.repository.StateChangeTable;
import app.repository.TemplateTable;

public class DatabaseManager {

    /**
     * Sort key for FinishedFormTable.queryFormsSorted and searchForms; in ascending order,
     * templateName puts forms without a template first because they sort as an empty name.
     */
    public enum CurrentCriteriaOrder {
        formName,
        templateName,
        date
    }
    public enum  CurrentOrder {
        ascending,
        descending
    }

    private static DatabaseManager instance = null;
    private static SQLiteOpenHelper openHelper = null;

    private SQLiteDatabase database = null;

    public static synchronized DatabaseManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException(DatabaseManager.class.getSimpleName()
                    + " is not initialized, call initializeInstance(..) method first.");
        }
        return instance;
    }

    /**
     * Only the first call takes effect; later calls keep the first helper and ignore the one
     * passed.
     */
    static public synchronized void initializeInstance(SQLiteOpenHelper helper) {
        if ((instance == null))
        {
            instance = new DatabaseManager();
            DatabaseManager.openHelper = helper;
        }
    }

    synchronized public void closeDatabase() {
        if (database != null && database.isOpen()) database.close();
    }

    /**
     * Returns the current handle without opening it, so it is null before the first openDatabase.
     */
    public SQLiteDatabase getDatabase() {
        return database;
    }

    synchronized public SQLiteDatabase openDatabase() {
        if (database == null || !database.isOpen()) database = openHelper.getWritableDatabase();
        return database;
    }

    public boolean recreateTables() {
        boolean result = false;
        try {
            openDatabase();
            // The && chain stops at the first table that fails, and later tables are left as they
            // were.
            result = TemplateTable.recreateTable(database) && FormTable.resetTable(database) &&
                    PhotoTable.recreateTable(database) && StateChangeTable.recreateTable(database) &&
                    FinishedFormTable.recreateTable(database);
            closeDatabase();
        }
        catch (Exception ex) {}
        return result;
    }
 }
