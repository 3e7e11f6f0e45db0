/*
 * Stores sent forms in the FinishedForm table and reads them back, joining Template by idPlantilla
 * to get each template's name. saveForms is how forms move here: it writes each new form, removes
 * the same id from FormTable, and then trims the table to fifty rows with trimFinishedForms. The
 * list queries apply company settings for how many sent forms to show and for how many hours, then
 * sort the result by the criteria from DatabaseManager. Most methods swallow exceptions and report
 * failure as false, null or an empty list.
 */
package com.welrotix.form.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welrotix.form.model.CompanyProperties;
import com.welrotix.form.model.Form;
import com.welrotix.form.utilities.FormEngine;
import com.welrotix.utilities.SystemUtils;

import app.util.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class FinishedFormTable {

    // Keeps only the 50 most relevant finished forms, deleting the rest
    public static boolean trimFinishedForms(SQLiteDatabase db) {
        boolean result = false;
        try {
            ArrayList<Form> finishedForms = FinishedFormTable.loadForms(db);
            int formCount = finishedForms.size();
            // Sorts with Form.FinishedFormSorter and deletes everything from index 50 on; with 53
            // forms, indices 50 to 52 are deleted. Deletion stops at the first failure and the
            // method returns false, while 50 or fewer forms return true without changes.
            if (formCount > 50) {
                Collections.sort(finishedForms, new Form.FinishedFormSorter());
                List<Form> oldestForms = finishedForms.subList(50, formCount);
                boolean deleted = true;
                for (Iterator iterator = oldestForms.iterator(); deleted && iterator.hasNext(); ) {
                    Form form = (Form) iterator.next();
                    deleted = FinishedFormTable.deleteForm(db, form);
                }
                result = deleted;
            }
            else {
                result = true;
            }
        }
        catch (Exception ex) {}
        return result;
    }
    public static boolean createTable(SQLiteDatabase db) {
        boolean result = false;
        try {
            String sql = String.format("CREATE TABLE FinishedForm(id TEXT PRIMARY KEY, idPlantilla INTEGER, nombre TEXT, fechaEnvio TEXT, idExterno TEXT, idUnico TEXT)");
            db.execSQL(sql);
            result = true;
        }
        catch (Exception ex) {}
        return result;
    }
    public static boolean deleteForm(SQLiteDatabase db, Form f) {
        boolean result = false;
        try {
            // Reports true whenever no exception occurs, even if no row had this id.
            db.delete("FinishedForm", "id = ?", new String[] {f.getId()});
            result = true;
        }
        catch (Exception ex) {}
        return result;
    }
    public static boolean dropTable(SQLiteDatabase db) {
        boolean result = false;
        try {
            String sql = String.format("DROP TABLE IF EXISTS FinishedForm");
            db.execSQL(sql);
            result = true;
        }
        catch (Exception ex) {}
        return result;
    }
    public static Cursor queryAllForms(SQLiteDatabase db) {
        Cursor result = null;
        try {
            // This query also returns nombrePlantilla and has no expiry or count limit; it returns
            // null if the query throws.
            String sql = "SELECT FinishedForm.id, idPlantilla, FinishedForm.nombre, Template.nombre AS nombrePlantilla, fechaEnvio, idExterno, idUnico FROM FinishedForm LEFT JOIN Template ON idPlantilla = Template.id";
            result = db.rawQuery(sql, null);
        }
        catch (Exception ex) {
            SystemUtils.Companion.logException(ex);
        }
        return result;
    }
    public static Cursor queryFormsSorted(SQLiteDatabase db, DatabaseManager.CurrentCriteriaOrder currentCriteriaOrder, DatabaseManager.CurrentOrder currentOrder) {
        CompanyProperties cp = FormEngine.INSTANCE.getPreferences().getCompanyProperties();
        Cursor result = null;
        String sql = null;
        int sentNumber = cp.getSentNumber();
        int sentExpiration =cp.getSentExpiration();
        sql = "SELECT FinishedForm.id, idPlantilla, FinishedForm.nombre, Template.nombre AS nombrePlantilla, fechaEnvio, idExterno, idUnico FROM FinishedForm LEFT JOIN Template ON idPlantilla = Template.id";
        // An expiration of zero hides every sent form by forcing LIMIT 0; a negative one applies
        // no time filter.
        if (sentExpiration == 0) sentNumber = 0;
        else if (sentExpiration > 0) {
            // Keeps forms sent within the last sentExpiration hours of local time, compared as
            // text; with 24 it keeps rows whose fechaEnvio is later than the same time yesterday.
            sql = sql + " WHERE fechaEnvio > strftime('%Y-%m-%dT%H:%M:%S', 'now', 'localtime', '-" + sentExpiration + " hours')";
        }
        sql = sql + " ORDER BY FinishedForm.fechaEnvio DESC";
        // A sentNumber of -1 or lower means no limit; with 10, only the ten most recently sent
        // rows survive, before the user's sort is applied.
        if (sentNumber > -1) {
            sql = sql + " LIMIT " + sentNumber;
        }
        // The inner query picks which rows to show by send date; the outer one reorders only those
        // rows by the chosen criteria and direction.
        sql = String.format("SELECT id, idPlantilla, nombre, fechaEnvio, idExterno, idUnico FROM (%s)", sql);
        switch (currentCriteriaOrder) {
            case formName:
                sql = sql + " ORDER BY UPPER(nombre)";
                break;
            case templateName:
                sql = sql + " ORDER BY UPPER(COALESCE(nombrePlantilla, ''))";
                break;
            case date:
                sql = sql + " ORDER BY fechaEnvio";
                break;
        }
        sql = currentOrder == DatabaseManager.CurrentOrder.ascending ? sql + " ASC" : sql + " DESC";
        try {
            result = db.rawQuery(sql, null);
        }
        catch (Exception ex) {}
        return result;
    }
    public static Cursor queryFormById(SQLiteDatabase db, String fid) {
        Cursor c = null;
        try {
            String sql = "SELECT id, idPlantilla, nombre, fechaEnvio, idExterno, idUnico FROM FinishedForm WHERE id = ?";
            c = db.rawQuery(sql, new String[] {fid});
        }
        catch (Exception ex) {}
        return c;
    }
    public static Cursor searchForms(SQLiteDatabase db,  String formName, DatabaseManager.CurrentCriteriaOrder currentCriteriaOrder, DatabaseManager.CurrentOrder currentOrder) {
        CompanyProperties cp = FormEngine.INSTANCE.getPreferences().getCompanyProperties();
        int sentNumber = cp.getSentNumber();
        int sentExpiration =cp.getSentExpiration();
        String sql = "SELECT FinishedForm.id, idPlantilla, FinishedForm.nombre, Template.nombre AS nombrePlantilla, fechaEnvio, idExterno, idUnico FROM FinishedForm LEFT JOIN Template ON idPlantilla = Template.id";
        if (sentExpiration == 0) {
            sentNumber = 0;
        }
        else if (sentExpiration > 0) {
            sql = sql + " WHERE fechaEnvio > strftime('%Y-%m-%dT%H:%M:%S', 'now', 'localtime', '-" + sentExpiration + " hours')";
        }
        sql = sql + " ORDER BY FinishedForm.fechaEnvio DESC";
        if (sentNumber > -1) {
            sql = sql + " LIMIT " + sentNumber;
        }
        // The search text is matched anywhere in the form name or template name, and only among
        // the rows that passed the expiry and count limits of the inner query; LIKE ignores ASCII
        // case, and a % or _ in formName acts as a wildcard.
        sql = String.format("SELECT id, idPlantilla, nombre, fechaEnvio, idExterno, idUnico FROM (%s)" +
                " WHERE (nombre LIKE ? OR (nombrePlantilla IS NOT NULL AND nombrePlantilla LIKE ?))", sql);
        switch (currentCriteriaOrder) {
            case formName:
                sql = sql + " ORDER BY UPPER(nombre)";
                break;
            case templateName:
                sql = sql + " ORDER BY UPPER(COALESCE(nombrePlantilla, ''))";
                break;
            case date:
                sql = sql + " ORDER BY fechaEnvio";
                break;
        }
        sql = currentOrder == DatabaseManager.CurrentOrder.ascending ? sql + " ASC" : sql + " DESC";
        Cursor c = null;
        try {
            c = db.rawQuery(sql, new String[] {"%" + formName + "%", "%" + formName + "%"});
        }
        catch (Exception ex) {}
        return c;
    }
    public static Form findForm(SQLiteDatabase db,  String id) {
        Form f = null;
        try {
            Cursor c = FinishedFormTable.queryFormById(db, id);
            // id is the primary key, so at most one row matches; if the query failed the cursor is
            // null and the resulting exception is logged, leaving null.
            while (c.moveToNext()) {
                f = new Form(c, Form.NEW);
            }
            c.close();
        }
        catch (Exception ex) {
            SystemUtils.Companion.logException(ex);
        }
        return f;
    }
    public static ArrayList<Form> loadForms(SQLiteDatabase db) {
        ArrayList<Form> result = new ArrayList<>();
        try {
            // If the query returns null, the exception is logged and the list stays empty.
            Cursor c = FinishedFormTable.queryAllForms(db);
            while (c.moveToNext()) result.add(new Form(c, Form.NEW));
            c.close();
        }
        catch(Exception ex) {
            SystemUtils.Companion.logException(ex);
        }
        return result;
    }
    public static boolean saveForm(SQLiteDatabase db, Form f) {
        boolean result = false;
        ContentValues cv = new ContentValues();
        cv.put("id", f.getId());
        cv.put("idPlantilla", f.getTemplateId());
        cv.put("nombre", f.getName());
        // The send date is stored as formatted text; the expiry filters and date sorts compare it
        // as a string.
        cv.put("fechaEnvio", DateUtils.formatDate(f.getSendDate()));
        cv.put("idExterno", f.getExternalId());
        cv.put("idUnico", f.getUniqueId());
        try {
            // replaceOrThrow replaces an existing row with the same id instead of failing on the
            // primary key.
            db.replaceOrThrow("FinishedForm", null, cv);
            result = true;
        }
        catch (Exception ex) {
        }
        return result;
    }
    public static boolean saveForms(SQLiteDatabase db, ArrayList<Form> forms) {
        boolean result = false;
        boolean rc = true;
        try {
            // Sorts the caller's list in place. Forms already stored are not rewritten, but their
            // ids are still removed from FormTable.
            Collections.sort(forms, new Form.FinishedFormSorter());
            // The loop stops at the first failed save, leaving later forms untouched, and the trim
            // only runs when every save succeeded.
            for (int i = 0, size = forms.size(); i < size && rc; i++) {
                Form f = forms.get(i);
                if (FinishedFormTable.findForm(db, f.getId()) == null) {
                    rc = FinishedFormTable.saveForm(db, f);
                }
                if (rc) FormTable.deleteFormById(db,f.getId());
            }
            result = rc && FinishedFormTable.trimFinishedForms(db);
        }
        catch (Exception ex) {}
        return result;
    }
    public static boolean recreateTable(SQLiteDatabase db) {
        boolean result = FinishedFormTable.dropTable(db);
        // The table is created only if the drop succeeded; a failed create leaves no FinishedForm
        // table.
        if (result) result = FinishedFormTable.createTable(db);
        return result;
    }
}
