/*
 * Tests FormTable's storage of forms in the database that AppData opens, and the Form helpers it
 * relies on. Forms are saved, then read back by id or by state; the company properties set on
 * BaseApplication.formEngine decide how many forms, and how old, the state listings return. setUp
 * resets those properties before every test, so limits set by one test never reach the next. Two
 * tests build fields from SoapObject replies through the field helper, and one reaches the
 * database through DatabaseManager rather than the test's own handle.
 */
package com.welrotix.form.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.draribex.qmbform.descriptor.Value;
import com.welrotix.form.model.CompanyProperties;
import com.welrotix.form.model.Field;
import com.welrotix.form.model.File;
import com.welrotix.form.model.Form;
import com.welrotix.form.model.Template;
import com.welrotix.form.testing.AppData;
import com.welrotix.form.ui.helpers.BaseApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.serialization.SoapObject;
import org.robolectric.RobolectricTestRunner;

import app.repository.FormDatabaseHelper;
import app.repository.PhotoTable;
import app.repository.TemplateTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class FormTableTest {
    /**
     * One hour in milliseconds (3,600,000). The L suffix keeps the arithmetic in long, so
     * multiples such as 240 * HOUR, ten days, are computed as longs.
     */
    private static final long HOUR = 3600 * 1000L;
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        // A new writable database for each test, opened as the Application opens it.
        db = AppData.open();
        // Default properties: the first test expects a just-saved form in state 7 to be listed
        // under them.
        BaseApplication.formEngine.setCompanyProperties(new CompanyProperties());
    }

    /**
     * Builds a form of template 3 whose date lies ageMillis before now, so tests can order forms
     * by age. The id is reused in the other texts, so form("A", ...) has "tA", "Form A" and "uA".
     */
    private Form form(String id, int state, long ageMillis) {
        return new Form(id, 3, "t" + id, "Form " + id, new Date(System.currentTimeMillis() - ageMillis), state,
                new HashMap<>(), new HashMap<>(), new HashMap<>(), false, "", "u" + id);
    }

    /**
     * Ids of the forms FormTable lists for the state, in the order it returns them, so assertions
     * check both membership and order.
     */
    private ArrayList<String> ids(int state) {
        ArrayList<String> ids = new ArrayList<>();
        for (Form f : FormTable.getFormsByState(db, state)) ids.add(f.getId());
        return ids;
    }

    @Test
    public void draftWithTwoFieldsIsSavedAndReadBack() {
        // A new form of template 3; reading it back shows it is stored with state 7.
        Form draft = new Form(3, "Inspection", false);
        HashMap<String, Value<?>> values = new HashMap<>();
        values.put("name", new Value<>("Ana"));
        // The number is stored as a Double and must come back as 2.0, not as text.
        values.put("count", new Value<>(2.0));
        draft.setValues(values);

        assertEquals(true, FormTable.saveForm(db, draft));
        Form back = FormTable.getForm(db, draft.getId());

        assertEquals("Inspection", back.getName());
        assertEquals(7, back.getState());
        assertEquals("Ana", back.getValues().get("name").getValue());
        assertEquals(2.0, back.getValues().get("count").getValue());
        // The saved form is the only one listed under state 7.
        assertEquals(Collections.singletonList(draft.getId()), ids(7));
    }

    @Test
    public void draftListKeepsTheNewestWithinTheCountAndHourLimits() {
        // Four forms in state 7, aged 1, 2, 3 and 240 hours, and one in state 9 that no state 7
        // listing may include.
        FormTable.saveForm(db, form("A", 7, HOUR));
        FormTable.saveForm(db, form("B", 7, 2 * HOUR));
        FormTable.saveForm(db, form("C", 7, 3 * HOUR));
        FormTable.saveForm(db, form("D", 7, 240 * HOUR));
        FormTable.saveForm(db, form("S", 9, HOUR));

        // Count 2 and 48 hours: D (240 h) is too old, and of A, B and C only the newest two
        // remain, listed oldest first as B, A.
        BaseApplication.formEngine.setCompanyProperties(new CompanyProperties(false, 2, 48, -1, -1, -1, -1));
        assertEquals(Arrays.asList("B", "A"), ids(7));

        BaseApplication.formEngine.setCompanyProperties(new CompanyProperties(false, 10, 48, -1, -1, -1, -1));
        // With a count of 10, the 48-hour limit alone decides: C, B, A.
        assertEquals(Arrays.asList("C", "B", "A"), ids(7));

        BaseApplication.formEngine.setCompanyProperties(new CompanyProperties(false, 10, 2, -1, -1, -1, -1));
        // With a limit of 2 hours only A (1 h) qualifies; B is just past 2 h by the time the
        // listing runs.
        assertEquals(Collections.singletonList("A"), ids(7));
        // The name search "Form" under state 7 obeys the same limits and finds only A.
        assertEquals(1, FormTable.searchFormsByState(db, 7, "Form", DatabaseManager.CurrentCriteriaOrder.date,
                DatabaseManager.CurrentOrder.ascending).getCount());

        // A limit of 0 hours empties the list, which is why an absent limit must be -1, not 0.
        BaseApplication.formEngine.setCompanyProperties(new CompanyProperties(false, 10, 0, -1, -1, -1, -1));
        assertEquals(0, ids(7).size());

        // With -1 in the second and third places all four forms in state 7 are listed, while 0 in
        // the fourth place empties state 9.
        BaseApplication.formEngine.setCompanyProperties(new CompanyProperties(false, -1, -1, 0, -1, -1, -1));
        assertEquals(4, ids(7).size());
        assertEquals(0, ids(9).size());
    }

    @Test
    public void filesPendingFormsAreListedUnderTheirOwnState() {
        // A form in state 7 beside one in state 5, so the state 5 listing must leave out the
        // first.
        FormTable.saveForm(db, form("D", 7, HOUR));
        FormTable.saveForm(db, form("P", 5, HOUR));

        assertEquals(Collections.singletonList("P"), ids(5));
    }

    @Test
    public void syncOfAFormStoredAsDraftKeepsTheDownloadedPhotos() {
        // The same id X is first stored locally in state 7, then arrives from the server in state
        // 9 with one photo file.
        FormTable.saveForm(db, form("X", 7, HOUR));
        Form downloaded = form("X", 9, 0);
        downloaded.getFiles().add(new File("X", "photo", "p.jpg"));

        assertTrue(FormTable.syncForms(db, new ArrayList<>(Collections.singletonList(downloaded))));
        // Syncing must keep the downloaded file row for X, although a local row for that id
        // already existed.
        assertEquals(1, PhotoTable.getFilesByFormId(db, "X").size());
    }

    /**
     * A field built from a SoapObject reply whose nombre is always f; tipo, tipoTexto and
     * seleccionMultiple are the given texts.
     */
    private static Field field(String type, String textType, String multiple) {
        return new Field(new SoapObject("", "Campo").addProperty("nombre", "f").addProperty("tipo", type)
                .addProperty("tipoTexto", textType).addProperty("seleccionMultiple", multiple));
    }

    @Test
    public void fieldValuesBecomeTheTextsSentToTheServer() {
        // A value whose content is set back to null after creation.
        Value<String> cleared = new Value<>("");
        cleared.setValue(null);
        // A null value turns into a single empty text, not an empty list.
        assertEquals(Collections.singletonList(""), Form.getStringValue(field("4", "1", "false"), cleared));
        // A Double value turns into its decimal text.
        assertEquals("1.1", Form.getStringValue(field("4", "2", "false"), new Value<>(1.1)).get(0));

        Field checkbox = field("5", "0", "true");
        ArrayList<String> picked = new ArrayList<>(Arrays.asList("a", "b"));
        // Clearing the returned list must leave the caller's list at two entries, so
        // getStringValue never returns the value's own list.
        Form.getStringValue(checkbox, new Value<>(picked)).clear();
        assertEquals(2, picked.size());
        // An empty selection gives an empty list, not one empty text.
        assertEquals(0, Form.getStringValue(checkbox, new Value<>(new ArrayList<String>())).size());
    }

    @Test
    public void serverValueFillsAnEmptyField() {
        // DatabaseManager gets its own helper on the Application's context, and the template is
        // saved through it.
        DatabaseManager.initializeInstance(new FormDatabaseHelper(AppData.joinSession()));
        // Template 3, the id that the form helper gives every form, with the text field f.
        Template template = new Template(3, "T", "", new Date(), true, "", 0, 1, false, false);
        template.getFields().add(field("4", "1", "false"));
        TemplateTable.saveTemplate(DatabaseManager.getInstance().openDatabase(), template);
        Form form = form("S", 9, 0);
        form.getValues().put("f", new Value<>(""));
        HashMap<String, Value<?>> server = new HashMap<>();
        server.put("f", new Value<>("Ana"));

        // The empty local value of f is replaced by the server's, and updateForm reports f in the
        // list it returns.
        assertEquals(Collections.singletonList("f"), form.updateForm(server, new HashMap<>()));
        assertEquals("Ana", form.getValues().get("f").getValue());
    }
}
