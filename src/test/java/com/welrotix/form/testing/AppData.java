/*
 * Gives data tests the Application context and the app's database, opened through the app's own
 * FormDatabaseHelper.
 */
package com.welrotix.form.testing;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.repository.FormDatabaseHelper;

import org.robolectric.RuntimeEnvironment;

/** The session store and the database as the Application (BaseApplication.onCreate) joins them, for data tests. */
public final class AppData {
    public static Context joinSession() {
        return RuntimeEnvironment.getApplication();
    }

    public static SQLiteDatabase open() {
        // Each call builds a new helper and returns its writable database.
        return new FormDatabaseHelper(joinSession()).getWritableDatabase();
    }
}
