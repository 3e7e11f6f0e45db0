/*
 * Robolectric tests of the SharedPreferences that
 * EncryptedPreferencesHelper.Companion.getPreferences returns. A LoginInfo and a Date written with
 * setData read back through a second call. A key that was never written gives the caller's
 * default. Entries in the plain default preferences file move into the store, and that file is
 * left empty.
 */
package com.welrotix.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import com.welrotix.form.model.LoginInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class EncryptedPreferencesHelperTest {
    private Context context;

    @Before
    public void setUp() {
        // Robolectric gives each test a new application with its own data, so the last_change
        // written in one test is not seen by another.
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void valuesAndObjectsReadBackFromTheEncryptedStore() {
        SharedPreferences prefs = EncryptedPreferencesHelper.Companion.getPreferences(context);
        // setData and getData are Kotlin top-level functions. Java reaches them through their file
        // class, with the preferences passed as the first argument.
        SharedPreferencesUtilsKt.setData(prefs, "login_info", new LoginInfo("acme", "ana", "pw"), new LoginInfo("", "", ""));
        SharedPreferencesUtilsKt.setData(prefs, "last_change", new Date(5000), new Date(0));

        SharedPreferences again = EncryptedPreferencesHelper.Companion.getPreferences(context);
        LoginInfo login = SharedPreferencesUtilsKt.getData(again, "login_info", new LoginInfo("", "", ""));
        assertEquals("acme", login.getLogin());
        assertEquals("pw", login.getPassword());
        assertEquals(5000, SharedPreferencesUtilsKt.getData(again, "last_change", new Date(0)).getTime());
    }

    @Test
    public void aDateNeverStoredReadsAsTheGivenDefault() {
        SharedPreferences prefs = EncryptedPreferencesHelper.Companion.getPreferences(context);
        assertEquals(7000, SharedPreferencesUtilsKt.getData(prefs, "last_change", new Date(7000)).getTime());
    }

    @Test
    public void plainPreferencesOfAnOlderVersionMoveIntoTheEncryptedStore() {
        // Android's default shared preferences use the file name packageName + "_preferences".
        // commit() writes synchronously, so both values exist before getPreferences runs.
        SharedPreferences plain = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        plain.edit().putString("imei", "12345").putBoolean("fingerprint", true).commit();

        SharedPreferences prefs = EncryptedPreferencesHelper.Companion.getPreferences(context);

        assertEquals("12345", prefs.getString("imei", ""));
        assertTrue(prefs.getBoolean("fingerprint", false));
        assertTrue(plain.getAll().isEmpty());
    }
}
