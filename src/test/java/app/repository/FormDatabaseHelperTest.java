/*
 * Checks the upgrade path of FormDatabaseHelper from a version-77 SQLite file. oldDatabase()
 * writes that file by hand with raw SQL and stores user version 77, then opening the helper's
 * writable database runs the upgrade. setUp sets the templates date to 5000 ms, so each test can
 * tell whether the upgrade kept that date or reset it to 0 to force a resync. One test keeps the
 * rows, and the other omits the Form table to force the rebuild branch.
 */
package app.repository;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welrotix.form.db.FormTable;
import com.welrotix.form.testing.AppData;
import com.welrotix.form.ui.helpers.BaseApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class FormDatabaseHelperTest {
    private Context context;

    @Before
    public void setUp() {
        context = AppData.joinSession();
        // A non-zero date marks templates as already fetched; the rebuild test expects it back at
        // 0.
        BaseApplication.formEngine.updateTemplatesDate(new Date(5000));
    }

    /** A version-77 database: the tables without the columns that version 78 adds, and one draft. */
    private void oldDatabase(boolean withFormTable) {
        // Creates the databases directory first so the file can be opened at that path.
        context.getDatabasePath("com_welrotix_form.db").getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("com_welrotix_form.db"), null);
        db.execSQL("CREATE TABLE Template(id INTEGER PRIMARY KEY, nombre TEXT, descripcion TEXT, fecha TEXT, activo INTEGER NOT NULL, campos TEXT, secciones TEXT, marcaAgua TEXT, idOrigen INTEGER, favourite INTEGER NOT NULL, version INTEGER, pasoApps TEXT)");
        db.execSQL("CREATE TABLE FinishedForm(id TEXT PRIMARY KEY, idPlantilla INTEGER, nombre TEXT, fechaEnvio TEXT, idExterno TEXT)");
        if (withFormTable) {
            db.execSQL("CREATE TABLE Form(id TEXT PRIMARY KEY, idPlantilla INTEGER, idTransaccion TEXT, nombre TEXT, fechaEnvio TEXT, datos TEXT, alt_datos TEXT, estado INTEGER, ModoEdicion TEXT, internalState INTEGER, sendToSign INTEGER, idExterno TEXT)");
            // Only these columns get values, so datos, alt_datos and ModoEdicion stay NULL in the
            // old draft.
            db.execSQL("INSERT INTO Form(id, idPlantilla, idTransaccion, nombre, fechaEnvio, estado, internalState, sendToSign, idExterno) VALUES ('S1', 3, 't', 'Old draft', '2024-05-31T10:00:00', 7, 0, 0, '')");
        }
        db.execSQL("INSERT INTO Template(id, nombre, activo, favourite) VALUES (3, 'Old template', 1, 0)");
        // The stored user version is what the helper compares with its own version to choose the
        // upgrade step.
        db.setVersion(77);
        db.close();
    }

    /**
     * The table argument is pasted into the SQL, so callers can append a WHERE clause, as the
     * tests do.
     */
    private static int count(SQLiteDatabase db, String table) {
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    @Test
    public void upgradeAddsTheNewColumnsAndKeepsTheRows() {
        oldDatabase(true);

        // Opening the writable database is what runs the upgrade.
        SQLiteDatabase db = new FormDatabaseHelper(context).getWritableDatabase();

        assertEquals("Old draft", FormTable.getForm(db, "S1").getName());
        // The draft survives, and its new idUnico column holds an empty string.
        assertEquals(1, count(db, "Form WHERE idUnico = ''"));
        assertEquals(1, count(db, "Template"));
        // The kept template gets esOnline and mostrarPantallaNombreFichero set to 1.
        assertEquals(1, count(db, "Template WHERE esOnline = 1 AND mostrarPantallaNombreFichero = 1"));
        // The date is untouched, so no resync is requested.
        assertEquals(5000, BaseApplication.formEngine.getLastTemplatesUpdate().getTime());
    }

    @Test
    public void upgradeThatCannotAddAColumnRebuildsTheTablesAndResyncs() {
        // Without a Form table the upgrade cannot add its columns. The helper then recreates the
        // tables empty and resets the templates date to 0.
        oldDatabase(false);

        SQLiteDatabase db = new FormDatabaseHelper(context).getWritableDatabase();

        assertEquals(0, count(db, "Template"));
        assertEquals(0, count(db, "Form"));
        assertEquals(0, BaseApplication.formEngine.getLastTemplatesUpdate().getTime());
    }
}
