package com.welrotix.form.db;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import com.draribex.qmbform.descriptor.Value;
import com.welrotix.form.model.CompanyProperties;
import com.welrotix.form.model.Form;
import com.welrotix.form.testing.AppData;
import com.welrotix.form.ui.helpers.BaseApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class FormTableTest {
    private static final long HOUR = 3600 * 1000L;
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        db = AppData.open();
        BaseApplication.formEngine.setCompanyProperties(new CompanyProperties());
    }

    private Form form(String id, int state, long ageMillis) {
        return new Form(id, 3, "t" + id, "Form " + id, new Date(System.currentTimeMillis() - ageMillis), state,
                new HashMap<>(), new HashMap<>(), new HashMap<>(), false, "", "u" + id);
    }

    private ArrayList<String> ids(int state) {
        ArrayList<String> ids = new ArrayList<>();
        for (Form f : FormTable.getFormsByState(db, state)) ids.add(f.getId());
        return ids;
    }

    @Test
    public void draftWithTwoFieldsIsSavedAndReadBack() {
        Form draft = new Form(3, "Inspection", false);
        HashMap<String, Value<?>> values = new HashMap<>();
        values.put("name", new Value<>("Ana"));
        values.put("count", new Value<>(2.0));
        draft.setValues(values);

        assertEquals(true, FormTable.saveForm(db, draft));
        Form back = FormTable.getForm(db, draft.getId());

        assertEquals("Inspection", back.getName());
        assertEquals(7, back.getState());
        assertEquals("Ana", back.getValues().get("name").getValue());
        assertEquals(2.0, back.getValues().get("count").getValue());
        assertEquals(Collections.singletonList(draft.getId()), ids(7));
    }

    @Test
    public void draftListKeepsTheNewestWithinTheCountAndHourLimits() {
        FormTable.saveForm(db, form("A", 7, HOUR));
        FormTable.saveForm(db, form("B", 7, 2 * HOUR));
        FormTable.saveForm(db, form("C", 7, 3 * HOUR));
        FormTable.saveForm(db, form("D", 7, 240 * HOUR));
        FormTable.saveForm(db, form("S", 9, HOUR));

        BaseApplication.formEngine.setCompanyProperties(new CompanyProperties(false, 2, 48, -1, -1, -1, -1));
        assertEquals(Arrays.asList("B", "A"), ids(7));

        BaseApplication.formEngine.setCompanyProperties(new CompanyProperties(false, 10, 48, -1, -1, -1, -1));
        assertEquals(Arrays.asList("C", "B", "A"), ids(7));

        BaseApplication.formEngine.setCompanyProperties(new CompanyProperties(false, 10, 0, -1, -1, -1, -1));
        assertEquals(0, ids(7).size());

        BaseApplication.formEngine.setCompanyProperties(new CompanyProperties(false, -1, -1, 0, -1, -1, -1));
        assertEquals(4, ids(7).size());
        assertEquals(0, ids(9).size());
    }

    @Test
    public void filesPendingFormsAreListedUnderTheirOwnState() {
        FormTable.saveForm(db, form("D", 7, HOUR));
        FormTable.saveForm(db, form("P", 5, HOUR));

        assertEquals(Collections.singletonList("P"), ids(5));
    }
}
