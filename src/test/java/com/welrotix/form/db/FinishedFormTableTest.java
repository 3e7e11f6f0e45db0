/*
 * Checks FinishedFormTable's rules for sent forms kept on the device, each test on a database
 * opened through AppData.open. A batch save keeps only the fifty newest forms. List and search
 * queries leave out forms older than the company's expiry hours. A failed save to the finished
 * table leaves the form in FormTable.
 */
package com.welrotix.form.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.welrotix.form.model.CompanyProperties;
import com.welrotix.form.model.Form;
import com.welrotix.form.testing.AppData;
import com.welrotix.form.ui.helpers.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class FinishedFormTableTest {

    @Test
    public void onlyTheFiftyNewestFinishedFormsAreKept() {
        SQLiteDatabase db = AppData.open();
        long now = System.currentTimeMillis();
        ArrayList<Form> sent = new ArrayList<>();
        // Creates 53 forms with F0 the newest; a limit of fifty keeps F0 to F49 and drops F50 to
        // F52.
        for (int i = 0; i < 53; i++) {
            // form i was sent i minutes ago
            sent.add(new Form("F" + i, 3, "", "Sent " + i, new Date(now - i * 60000L), 1,
                    new HashMap<>(), new HashMap<>(), new HashMap<>(), false, "", "u" + i));
        }

        assertTrue(FinishedFormTable.saveForms(db, sent));

        assertEquals(50, FinishedFormTable.loadForms(db).size());
        assertEquals("Sent 49", FinishedFormTable.findForm(db, "F49").getName());
        assertNull(FinishedFormTable.findForm(db, "F50"));
        assertNull(FinishedFormTable.findForm(db, "F52"));
    }

    /**
     * A sent form on template 3, named Sent plus its id, with a send time minutesAgo minutes
     * before now.
     */
    private static Form sent(String id, long minutesAgo) {
        return new Form(id, 3, "", "Sent " + id, new Date(System.currentTimeMillis() - minutesAgo * 60000L), 1,
                new HashMap<>(), new HashMap<>(), new HashMap<>(), false, "", "u" + id);
    }

    @Test
    public void listAndSearchLeaveOutFormsSentBeforeTheExpiryHours() {
        SQLiteDatabase db = AppData.open();
        // The last CompanyProperties value is 1, the expiry in hours, so the form sent 30 minutes
        // ago stays and the one sent 61 minutes ago is left out.
        BaseApplication.formEngine.setCompanyProperties(new CompanyProperties(false, -1, -1, -1, -1, -1, 1));
        FinishedFormTable.saveForm(db, sent("N", 30));
        FinishedFormTable.saveForm(db, sent("O", 61));

        // Both the sorted list and the search for Sent return only form N.
        assertEquals(1, FinishedFormTable.queryFormsSorted(db, DatabaseManager.CurrentCriteriaOrder.date,
                DatabaseManager.CurrentOrder.ascending).getCount());
        assertEquals(1, FinishedFormTable.searchForms(db, "Sent", DatabaseManager.CurrentCriteriaOrder.date,
                DatabaseManager.CurrentOrder.ascending).getCount());
    }

    @Test
    public void aFormThatCannotBeStoredAsSentStaysPending() {
        SQLiteDatabase db = AppData.open();
        Form form = sent("P", 0);
        FormTable.saveForm(db, form);
        // Dropping the finished table makes the move of the form fail.
        db.execSQL("DROP TABLE FinishedForm");

        // saveForms reports false, and the form is not removed from FormTable.
        assertFalse(FinishedFormTable.saveForms(db, new ArrayList<>(Collections.singletonList(form))));
        assertNotNull(FormTable.getForm(db, "P"));
    }
}
