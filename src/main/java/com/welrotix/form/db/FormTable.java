/*
 * Stores forms in the SQLite table Form and reads them back, either as raw cursors built from SQL
 * text or as Form objects built row by row from those cursors. The list queries for a state take
 * their row cap and age window from the company properties held by FormEngine, so the same state
 * can return different rows as preferences change. saveForm writes each row, and saveForms and
 * syncForms call it per form; syncForms also keeps PhotoTable in step by deleting and re-adding
 * each form's files. The table must exist, through createTable or resetTable, before the other
 * methods run, since every query names it directly.
 */
package com.welrotix.form.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.repository.PhotoTable;
import app.repository.TemplateTable;
import app.util.DateUtils;

import com.welrotix.form.model.CompanyProperties;
import com.welrotix.form.model.File;
import com.welrotix.form.model.Form;
import com.welrotix.form.model.Template;
import com.welrotix.form.utilities.FormEngine;
import com.welrotix.utilities.ObjectSerializer;
import com.welrotix.utilities.SystemUtils;

import java.util.ArrayList;
import java.util.HashSet;

public class FormTable {

    // Main Methods
    public static boolean createTable(SQLiteDatabase db) {
        boolean created = false;
        String sql = "";
        try {
            // Without IF NOT EXISTS this statement throws when Form already exists, so the method
            // then returns false; resetTable avoids that by dropping first. The id primary key is
            // what lets saveForm replace a row by id.
            sql = "CREATE TABLE Form(id TEXT PRIMARY KEY, idPlantilla INTEGER, idTransaccion TEXT, " +
                    "nombre TEXT, fechaEnvio TEXT, datos TEXT, alt_datos TEXT, estado INTEGER, " +
                    "ModoEdicion TEXT, internalState INTEGER, sendToSign INTEGER, idExterno TEXT, idUnico TEXT)";
            db.execSQL(sql);
            created = true;
        } catch (Exception exc) {
        }

        return created;
    }

    /**
     * Delete form
     */
    public static boolean deleteForm(SQLiteDatabase db, Form form) {
        boolean deleted = false;
        try {
            // The count of deleted rows is ignored, so true means only that nothing threw, even
            // when no row had this id; a null form throws inside the try and yields false.
            db.delete("Form", "id = ?", new String[]{form.getId()});
            deleted = true;
        } catch (Exception exc) {
        }
        return deleted;
    }

    /**
     * Delete form by id
     */
    public static boolean deleteFormById(SQLiteDatabase db, String id) {
        boolean deleted = false;
        try {
            // As in deleteForm, an id with no stored row still returns true.
            db.delete("Form", "id = ?", new String[]{id});
            deleted = true;
        } catch (Exception exc) {
        }
        return deleted;
    }

    public static boolean dropTable(SQLiteDatabase db) {
        boolean dropped = false;
        try {
            // IF EXISTS lets the drop succeed on a database without the table, so resetTable can
            // go on to createTable.
            db.execSQL("DROP TABLE IF EXISTS Form");
            dropped = true;
        } catch (Exception exc) {
        }

        return dropped;
    }

    /**
     * Query all the forms for the given state, in the current ordering and with the max limit defined in properties
     */
    public static Cursor queryFormsByState(SQLiteDatabase db, int state, DatabaseManager.CurrentCriteriaOrder criteriaOrder, DatabaseManager.CurrentOrder currentOrder) {
        Cursor cursor = null;
        String sql = "";

        // Limits are read on every call, so changed preferences apply to the next query.
        CompanyProperties preferences = FormEngine.INSTANCE.getPreferences().getCompanyProperties();
        int maxFormsNumber = preferences.getDraftNumber();
        int maxFormsValidityHours = preferences.getDraftExpiration();

        // Only state 9 uses the sign-pending limits. State 5 selects its own rows and every other
        // state value selects estado 7 rows, both with the draft limits.
        if (state == Form.SERVER_PENDING_TO_SIGN) {
            sql = "SELECT Form.id, idPlantilla, idTransaccion, Form.nombre, Template.nombre AS nombrePlantilla, fechaEnvio, datos, " +
                    "alt_datos, estado, ModoEdicion, internalState, sendToSign, idExterno, idUnico FROM Form LEFT JOIN Template " +
                    "ON idPlantilla = Template.id WHERE estado" + " = 9";

            // The sign-pending branch replaces the draft cap and validity read above with its own
            // pair.
            maxFormsNumber = preferences.getSignPendingNumber();
            maxFormsValidityHours = preferences.getSignPendingExpiration();
        } else {
            sql = "SELECT Form.id, idPlantilla, idTransaccion, Form.nombre, Template.nombre AS nombrePlantilla, fechaEnvio, datos, " +
                    "alt_datos, estado, ModoEdicion, internalState, sendToSign, idExterno, idUnico FROM Form LEFT JOIN Template " +
                    "ON idPlantilla=Template.id WHERE estado = " + (state == Form.SERVER_FILE_PENDING ? "5" : "7");
        }

        // A validity of 0 hours means no forms are listed, because the cap becomes LIMIT 0. A
        // negative validity adds no date filter, and a negative cap, checked below, adds no LIMIT.
        if (maxFormsValidityHours == 0) {
            maxFormsNumber = 0;
        } else if (maxFormsValidityHours > 0) {

            // The cutoff is the local time that many hours ago, in fechaEnvio's text form, so the
            // text comparison keeps the forms of the last maxFormsValidityHours hours.
            sql = sql + " AND fechaEnvio > strftime('%Y-%m-%dT%H:%M:%S', 'now', 'localtime', '-" + maxFormsValidityHours + " hours')";
        }

        // Sorting newest first before the LIMIT keeps the newest rows: with a cap of 10 and a
        // validity of 48, the ten most recent forms of the last 48 hours are kept, whatever order
        // is requested afterwards.
        sql = sql + " ORDER BY fechaEnvio DESC";

        // The capped query becomes a subquery so the requested ordering applies after the cap; its
        // columns, including the nombrePlantilla alias, can still be named in the outer ORDER BY
        // although the outer select list leaves that alias out.
        sql = String.format("SELECT id, idPlantilla, idTransaccion, nombre, fechaEnvio, datos, alt_datos, estado, ModoEdicion, internalState, sendToSign, idExterno, idUnico " +
                "FROM (%s)", maxFormsNumber > -1 ? sql + " LIMIT " + maxFormsNumber : sql);

        switch (criteriaOrder) {
            case date:
                sql += " ORDER BY fechaEnvio";
                break;

            case formName:
                sql += " ORDER BY UPPER(nombre)";
                break;

            case templateName:
                // COALESCE sorts forms whose template row is missing, null from the LEFT JOIN, as
                // an empty name, so they group at one end.
                sql += " ORDER BY UPPER(COALESCE(nombrePlantilla, ''))";
                break;

            default:
                break;
        }

        // The direction goes after the criterion, so the date case ends as ORDER BY fechaEnvio ASC
        // or DESC.
        sql = currentOrder == DatabaseManager.CurrentOrder.ascending ? sql + " ASC" : sql + " DESC";

        try {
            // On failure the error is reported and null is returned, so callers must handle a null
            // cursor; a returned cursor belongs to the caller, who must close it.
            cursor = db.rawQuery(sql, null);
        } catch (Exception exc) {
            SystemUtils.Companion.reportException(exc);
        }

        return cursor;
    }

    /**
     * Query the form with the given id
     */
    public static Cursor queryFormById(SQLiteDatabase db, String idForm) {
        Cursor cursor = null;
        String sql = "";
        try {
            sql = "SELECT id, idPlantilla, idTransaccion, nombre, fechaEnvio, datos, alt_datos, estado, ModoEdicion, internalState, sendToSign, idExterno, idUnico " +
                    "FROM Form " +
                    "WHERE id = ?";
            // The id is bound as an argument, and since id is the primary key the cursor holds
            // zero or one row.
            cursor = db.rawQuery(sql, new String[]{idForm});
        } catch (Exception exc) {
            SystemUtils.Companion.reportException(exc);
        }
        return cursor;
    }

    /**
     * Search all the forms for the given state whose name or template name contains the query, in the current ordering and with the max limit defined in properties
     */
    public static Cursor searchFormsByState(SQLiteDatabase db, int state, String query, DatabaseManager.CurrentCriteriaOrder criteriaOrder, DatabaseManager.CurrentOrder currentOrder) {
        Cursor cursor = null;
        String sql = "";

        CompanyProperties preferences = FormEngine.INSTANCE.getPreferences().getCompanyProperties();
        int maxFormsNumber = preferences.getDraftNumber();
        int maxFormsValidityHours = preferences.getDraftExpiration();

        // Unlike queryFormsByState, every state other than 9 selects estado 7 here; there is no
        // branch for state 5.
        if (state == Form.SERVER_PENDING_TO_SIGN) {
            sql = "SELECT Form.id, idPlantilla, idTransaccion, Form.nombre, Template.nombre AS nombrePlantilla, fechaEnvio, datos, " +
                    "alt_datos, estado, ModoEdicion, internalState, sendToSign, idExterno, idUnico FROM Form LEFT JOIN Template " +
                    "ON idPlantilla = Template.id WHERE estado" + " = 9";

            maxFormsNumber = preferences.getSignPendingNumber();
            maxFormsValidityHours = preferences.getSignPendingExpiration();
        } else {
            sql = "SELECT Form.id, idPlantilla, idTransaccion, Form.nombre, Template.nombre AS nombrePlantilla, fechaEnvio, datos, " +
                    "alt_datos, estado, ModoEdicion, internalState, sendToSign, idExterno, idUnico FROM Form LEFT JOIN Template " +
                    "ON idPlantilla=Template.id WHERE estado = 7";
        }

        // Same limit rules as queryFormsByState: 0 hours empties the result, and negative values
        // drop the date filter or the cap.
        if (maxFormsValidityHours == 0) {
            maxFormsNumber = 0;
        } else if (maxFormsValidityHours > 0) {
            sql = sql + " AND fechaEnvio > strftime('%Y-%m-%dT%H:%M:%S', 'now', 'localtime', '-" + maxFormsValidityHours + " hours')";
        }

        sql = sql + " ORDER BY fechaEnvio DESC";

        // The LIKE filter sits outside the capped subquery, so a search only looks within the
        // forms the unfiltered list would show, not the whole table.
        sql = String.format("SELECT id, idPlantilla, idTransaccion, nombre, fechaEnvio, datos, alt_datos, estado, ModoEdicion, internalState, sendToSign, idExterno, idUnico " +
                "FROM (%s) WHERE (nombre LIKE ? OR nombrePlantilla LIKE ?)", maxFormsNumber > -1 ? sql + " LIMIT " + maxFormsNumber : sql);

        switch (criteriaOrder) {
            case date:
                sql += " ORDER BY fechaEnvio";
                break;

            case formName:
                sql += " ORDER BY UPPER(nombre)";
                break;

            case templateName:
                sql += " ORDER BY UPPER(COALESCE(nombrePlantilla, ''))";
                break;

            default:
                break;
        }

        sql = currentOrder == DatabaseManager.CurrentOrder.ascending ? sql + " ASC" : sql + " DESC";

        try {
            // Both placeholders get the query wrapped in %, so it matches anywhere in the name: a
            // query of abc binds %abc% twice. A % or _ in the query acts as a LIKE wildcard, and
            // SQLite's LIKE ignores case for ASCII letters.
            cursor = db.rawQuery(sql, new String[]{"%" + query + "%", "%" + query + "%"});
        } catch (Exception exc) {
            SystemUtils.Companion.reportException(exc);
        }

        return cursor;
    }

    /**
     * Query the forms of the given transaction whose internal state is 2 or 0
     */
    public static Cursor queryFormsByTransaction(SQLiteDatabase db, String transactionId) {
        Cursor cursor = null;
        String sql = "";
        try {
            // The Template join adds no selected column here; rows are kept only when the
            // transaction id matches and internalState is 0 or 2.
            sql = "SELECT Form.id, idPlantilla, idTransaccion, Form.nombre, fechaEnvio, datos, alt_datos, estado, ModoEdicion, internalState, " +
                    "sendToSign, idExterno, idUnico " +
                    "FROM Form LEFT JOIN Template " +
                    "ON idPlantilla = Template.id " +
                    "WHERE idTransaccion = ? AND (internalState = 2 OR internalState = 0)";
            cursor = db.rawQuery(sql, new String[]{transactionId});
        } catch (Exception exc) {
            SystemUtils.Companion.reportException(exc);
        }
        return cursor;
    }

    /**
     * Query the forms of the given transaction whose internal state is 2 or 0, in the given ordering
     */
    public static Cursor queryFormsByTransactionOrdered(SQLiteDatabase db, String transactionId, DatabaseManager.CurrentCriteriaOrder criteriaOrder, DatabaseManager.CurrentOrder currentOrder) {
        // Columns are qualified with Form because the join brings in Template, which also has
        // nombre; the templateName ordering reads Template.nombre directly since there is no
        // subquery.
        String sql = "SELECT Form.id, idPlantilla, idTransaccion, Form.nombre, fechaEnvio, datos, alt_datos, estado, ModoEdicion, internalState, " +
                "sendToSign, idExterno, idUnico " +
                "FROM Form LEFT JOIN Template " +
                "ON idPlantilla = Template.id " +
                "WHERE idTransaccion = ? AND (internalState = 2 OR internalState = 0)";


        switch (criteriaOrder) {
            case date:
                sql += " ORDER BY Form.fechaEnvio";
                break;

            case formName:
                sql += " ORDER BY UPPER(Form.nombre)";
                break;

            case templateName:
                sql += " ORDER BY UPPER(COALESCE(Template.nombre, ''))";
                break;

            default:
                break;
        }

        sql = currentOrder == DatabaseManager.CurrentOrder.ascending ? sql + " ASC" : sql + " DESC";

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, new String[]{transactionId});
        } catch (Exception exc) {
            SystemUtils.Companion.reportException(exc);
        }
        return cursor;
    }

    /**
     * Create a form from the form with the given id in the database
     */
    public static Form getForm(SQLiteDatabase db, String idForm) {
        Form form = null;
        try {
            Cursor cursor = queryFormById(db, idForm);
            // The loop keeps the last row read, and the primary key allows at most one. A null
            // cursor throws inside the try, is reported, and null is returned, which saveForm and
            // syncForms treat as not stored.
            while (cursor.moveToNext()) {
                form = new Form(cursor);
            }
            cursor.close();
        } catch (Exception exc) {
            SystemUtils.Companion.reportException(exc);
        }
        return form;
    }

    public static ArrayList<Form> getFormsByState(SQLiteDatabase db, int state) {
        ArrayList<Form> list = new ArrayList<Form>();
        try {
            // Date ascending gives oldest first, but only among the rows that the state's cap and
            // age window allow, so forms beyond the cap never reach this list.
            Cursor cursor = queryFormsByState(db, state, DatabaseManager.CurrentCriteriaOrder.date,
                    DatabaseManager.CurrentOrder.ascending);
            while (cursor.moveToNext()) {
                list.add(new Form(cursor));
            }
            cursor.close();
        } catch (Exception exc) {
            SystemUtils.Companion.reportException(exc);
        }

        return list;
    }

    /**
     * Create an array of forms from the forms for the given transaction in the database
     */
    public static ArrayList<Form> getFormsByTransaction(SQLiteDatabase db, String idTransaction) {
        ArrayList<Form> list = new ArrayList<Form>();
        try {
            // No ordering is requested, so rows come in whatever order SQLite returns;
            // queryFormsByTransactionOrdered is the variant that sorts.
            Cursor cursor = queryFormsByTransaction(db, idTransaction);
            while (cursor.moveToNext()) {
                list.add(new Form(cursor));
            }
            cursor.close();
        } catch (Exception exc) {
            SystemUtils.Companion.reportException(exc);
        }
        return list;
    }

    /**
     * Template ids used by forms in states 7, 9 and 5 whose template is missing or inactive
     */
    public static long[] getInUseTemplateIds(SQLiteDatabase db) {
        // Only forms inside each state's cap and age window are counted, since these lists come
        // from queryFormsByState.
        ArrayList<Form> forms1 = getFormsByState(db, Form.SERVER_DRAFT);
        ArrayList<Form> forms2 = getFormsByState(db, Form.SERVER_PENDING_TO_SIGN);
        ArrayList<Form> forms3 = getFormsByState(db, Form.SERVER_FILE_PENDING);

        ArrayList<Form> allForms = new ArrayList<Form>();
        allForms.addAll(forms1);
        allForms.addAll(forms2);
        allForms.addAll(forms3);

        // The set removes duplicates, so a template shared by several forms is looked up once; the
        // array order follows the HashSet and is not fixed.
        HashSet<Long> uniqueTemplateIds = new HashSet<Long>();
        for (Form form : allForms) {
            uniqueTemplateIds.add(form.getTemplateId());
        }

        ArrayList<Long> inactiveTemplateIds = new ArrayList<>();
        for (Long templateId : uniqueTemplateIds) {
            Template t = TemplateTable.getTemplateById(db, templateId);
            // Only ids whose template is missing or inactive are kept, so for the same data this
            // result is a subset of what getTemplateIds returns.
            if (t == null || !t.isActive()) {
                inactiveTemplateIds.add(templateId);
            }
        }

        long[] inUseTemplateIds = new long[inactiveTemplateIds.size()];
        int i = 0;
        for (long templateId : inactiveTemplateIds) {
            inUseTemplateIds[i] = templateId;
            i++;
        }

        return inUseTemplateIds;
    }

    /**
     * Same three lists as getInUseTemplateIds, but every distinct template id is returned without
     * checking the Template table.
     */
    public static long[] getTemplateIds(SQLiteDatabase db) {
        ArrayList<Form> forms1 = getFormsByState(db, Form.SERVER_DRAFT);
        ArrayList<Form> forms2 = getFormsByState(db, Form.SERVER_PENDING_TO_SIGN);
        ArrayList<Form> forms3 = getFormsByState(db, Form.SERVER_FILE_PENDING);

        ArrayList<Form> allForms = new ArrayList<Form>();
        allForms.addAll(forms1);
        allForms.addAll(forms2);
        allForms.addAll(forms3);

        HashSet<Long> uniqueTemplateIds = new HashSet<Long>();
        for (Form form : allForms) {
            uniqueTemplateIds.add(form.getTemplateId());
        }

        long[] inUseTemplateIds = new long[uniqueTemplateIds.size()];
        int i = 0;
        for (long templateId : uniqueTemplateIds) {
            inUseTemplateIds[i] = templateId;
            i++;
        }

        return inUseTemplateIds;
    }

    /**
     * Save a form into the database
     */
    public static boolean saveForm(SQLiteDatabase db, Form form) {
        boolean saved = false;

        // If the form is already stored with a unique id, the form keeps that unique id
        Form auxForm = getForm(db, form.getId());
        // The stored row is read before writing because the replace below removes it, and an
        // incoming form without a unique id would otherwise overwrite the stored one with null or
        // empty text. An empty stored unique id is not carried over.
        if (auxForm != null && auxForm.getUniqueId() != null &&
                !auxForm.getUniqueId().equals("")) {
            form.setUniqueId(auxForm.getUniqueId());
        }

        //remove a selected to delete form (state 1, internal state 4)
        if (form.getState() == Form.SERVER_NORMAL && form.getInternalState() == Form.SENDED) {
            // This branch deletes instead of writing, and its result becomes the return value; no
            // row remains for such a form.
            saved = deleteForm(db, form);
        } else {
            ContentValues values = new ContentValues();
            values.put("id", form.getId());
            values.put("idPlantilla", form.getTemplateId());
            values.put("idTransaccion", form.getTransactionId());
            values.put("nombre", form.getName());
            // The list queries compare and sort this text against their cutoff, so its format
            // decides their date filtering and order.
            values.put("fechaEnvio", DateUtils.formatDate(form.getSendDate()));
            values.put("estado", form.getState());

            // Each serialized column has its own try, so a failing field is logged and left out
            // while the rest are still written; because the row is replaced, a left-out column is
            // stored as null.
            try {
                values.put("datos", ObjectSerializer.serialize(form.getValues()));
            } catch (Exception exc) {
                SystemUtils.Companion.logWithThrowable("Values", exc);
            }

            try {
                values.put("alt_datos", ObjectSerializer.serialize(form.getAltValues()));
            } catch (Exception exc) {
                SystemUtils.Companion.logWithThrowable("AltValues", exc);
            }

            try {
                values.put("ModoEdicion", ObjectSerializer.serialize(form.getEditionModes()));
            } catch (Exception exc) {
                SystemUtils.Companion.logWithThrowable("Edition Modes", exc);
            }

            values.put("internalState", form.getInternalState());
            values.put("sendToSign", form.hasSendToSign());

            values.put("idExterno", form.getExternalId());
            values.put("idUnico", form.getUniqueId());

            try {
                // The replace inserts the row, or deletes and re-inserts the row with the same id;
                // any failure leaves saved false with nothing logged.
                db.replaceOrThrow("Form", null, values);
                saved = true;
            } catch (Exception exc) {
            }
        }

        return saved;
    }

    /**
     * Save all forms in a list into the database, stopping at the first failure
     */
    public static boolean saveForms(SQLiteDatabase db, ArrayList<Form> list) {
        boolean result = false;
        try {
            result = true;
            // The loop stops at the first false, leaving earlier forms saved; an empty list
            // returns true and a null list ends in the catch with false.
            for (int i = 0, j = list.size(); i < j && result; i++) {
                result = saveForm(db, list.get(i));
            }
        } catch (Exception exc) {
            result = false;
        }
        return result;
    }

    public static boolean syncForms(SQLiteDatabase db, ArrayList<Form> downloadedForms) {

        boolean result = false;
        try {
            int downloadedFormsSize = downloadedForms.size();

            boolean saved = true;
            result = true;

            // Each downloaded form takes one path by whether it is stored locally: new forms are
            // saved with their files, cancelled ones are deleted with their photos, and local
            // drafts are overwritten; a stored form in any other local state is left as it is. The
            // loop stops as soon as result turns false.
            for (int i = 0; i < downloadedFormsSize && result; i++) {
                Form downloadedForm = downloadedForms.get(i);

                // A null from getForm, which read errors also produce, sends the form down the
                // new-form path.
                Form dbForm = FormTable.getForm(db, downloadedForm.getId());
                if (dbForm == null) {

                    saved = FormTable.saveForm(db, downloadedForm);
                    if (saved == true) {

                        // Photos for this id are cleared before the form's files are added, so
                        // only the downloaded files remain stored for it.
                        PhotoTable.deleteByFormId(db, downloadedForm.getId());


                        // Insert photos in downloaded form to PhotoTable
                        for (File file : downloadedForm.getFiles()) {
                            PhotoTable.saveFile(db, file);
                        }
                    } else {

                        result = false;
                    }
                } else {
                    // Existe en la BD temporal del dispositivo
                    if (downloadedForm.getState() == Form.SERVER_CANCELLED) {
                        // Borramos el formulario de la tabla FormTable
                        saved = FormTable.deleteForm(db, downloadedForm);
                        if (saved == true) {

                            // Borrar fotos del formulario en PhotoTable
                            PhotoTable.deleteByFormId(db, downloadedForm.getId());
                        } else {
                            result = false;
                        }
                    } else if (dbForm.getState() == Form.SERVER_DRAFT) {
                        // Borrar fotos del formulario en PhotoTable
                        PhotoTable.deleteByFormId(db, dbForm.getId());
                        // The downloaded copy replaces the local draft through saveForm, whose
                        // result decides whether the loop goes on.
                        result = FormTable.saveForm(db, downloadedForm);
                        for (File file : downloadedForm.getFiles()) {
                            PhotoTable.saveFile(db, file);
                        }
                    }
                }
            }
        } catch (Exception exc) {
            result = false;
        }
        return result;
    }

    /**
     * Delete all values from the table
     */
    public static boolean resetTable(SQLiteDatabase db) {
        // createTable runs only after a successful drop, so a failed drop returns false and leaves
        // the table as it was; on success every stored row is gone.
        boolean result = FormTable.dropTable(db);
        if (result == true) {
            result = FormTable.createTable(db);
        }
        return result;
    }


}
