package com.welrotix.form.testing;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.repository.FormDatabaseHelper;

import com.welrotix.form.ui.helpers.BaseApplication;
import com.welrotix.form.utilities.FormEngine;

import org.robolectric.RuntimeEnvironment;

/** Joins the session store and the database as the Application and the screens do, for data tests. */
public final class AppData {
    public static Context joinSession() {
        AndroidKeyStoreStandIn.install();
        Context context = RuntimeEnvironment.getApplication();
        FormEngine.INSTANCE.setContext(context);
        BaseApplication.formEngine = FormEngine.INSTANCE.getPreferences();
        return context;
    }

    public static SQLiteDatabase open() {
        return new FormDatabaseHelper(joinSession()).getWritableDatabase();
    }
}
