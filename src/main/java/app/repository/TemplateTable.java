/*
 * Stores Template objects in an SQLite table named Template and reads them back through static
 * helpers that take the open database. Each read runs a raw query and builds one Template per
 * cursor row. A failed read is logged and gives a null cursor, an empty list or a null template.
 * Writes turn fields, sections, app jumps and conditions into serialized strings and replace rows
 * by id. upgrade keeps templates that are active or referenced by forms, then rebuilds the table
 * with only those, so createTable's columns must match the keys saveTemplate writes.
 */
package app.repository;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welrotix.form.db.FormTable;
import com.welrotix.form.model.Template;
import com.welrotix.utilities.ObjectSerializer;
import com.welrotix.utilities.SystemUtils;

import app.util.DateUtils;

import java.util.ArrayList;

public class TemplateTable {

    /**
     * Returns true when nothing had to be removed or the rebuild succeeded. For example, 5
     * templates where 2 are inactive and only one of those (id 7) is referenced by a form leaves 4
     * to keep, so the sizes differ and the table is rebuilt.
     */
    static public boolean upgrade(SQLiteDatabase aDatabase)
    {
        // All rows are loaded before anything is dropped, so this list is the only copy that
        // survives the rebuild.
        ArrayList<Template> aAllTemplates = getAllTemplates(aDatabase);

        ArrayList<Template> aTemplatesInUse = new ArrayList<>();

        boolean bResult = true;

        try
        {
            // If this throws, bResult becomes false, and the short-circuit on the rebuild line
            // then skips dropping the table even though the kept list is incomplete.
            long [] alIdTemplatesInUse = FormTable.getTemplateIds(aDatabase);

            for(Template aTemplate : aAllTemplates)
            {
                // A template is kept if it is active or if some form still references it
                boolean bInUse = aTemplate.isActive();
                if(!bInUse)
                {
                    long lIdChild = aTemplate.getId();

                    // This is a linear scan over the referenced ids. The break keeps bInUse true
                    // on the first match; with no match, the last comparison leaves it false.
                    for(long lIdTemplateInUse : alIdTemplatesInUse)
                    {
                        bInUse = (lIdChild == lIdTemplateInUse);
                        if (bInUse) break;
                    }
                }
                if (bInUse) aTemplatesInUse.add(aTemplate);
            }
        }
        catch (Exception aException)
        {
            SystemUtils.Companion.logException(aException);
            bResult = false;
        }

        // Rebuild the table with only the templates in use when some must be discarded
        if(aAllTemplates.size() != aTemplatesInUse.size())
        {
            // recreateTable drops every row. If a later save fails, saveTemplates stops, and the
            // templates after it are not written back.
            bResult = (bResult && TemplateTable.recreateTable(aDatabase));
            // The new table is empty, so the lookup in saveTemplates finds nothing, and each
            // template keeps the favourite value loaded earlier.
            if(bResult) bResult = TemplateTable.saveTemplates(aDatabase, aTemplatesInUse);
        }

        return bResult;
    }

    /**
     * Exceptions are swallowed and false is returned. Plain CREATE TABLE fails in SQLite when the
     * table already exists. activo, favourite and esOnline are NOT NULL, so every save must supply
     * them.
     */
    static public boolean createTable(SQLiteDatabase aDatabase)
    {
        boolean bResult = false;

        try
        {
            aDatabase.execSQL(
                    "CREATE TABLE Template(id INTEGER PRIMARY KEY, nombre TEXT, descripcion TEXT, fecha TEXT, activo INTEGER NOT NULL, campos TEXT, secciones TEXT, marcaAgua TEXT, idOrigen INTEGER, favourite INTEGER NOT NULL, version INTEGER, mostrarPantallaNombreFichero INTEGER, pasoApps TEXT, esOnline INTEGER NOT NULL, Condicionales TEXT)");

            bResult = true;
        }
        catch(Exception e)
        {}

        return bResult;
    }

    static public boolean dropTable(SQLiteDatabase aDatabase)
    {
        boolean bResult = false;

        try
        {
            // IF EXISTS makes dropping a missing table still count as success.
            aDatabase.execSQL("DROP TABLE IF EXISTS Template");

            bResult = true;
        }
        catch(Exception e)
        {}

        return bResult;
    }

    static public Cursor getActiveCursor(SQLiteDatabase aDatabase)
    {
        Cursor aResult = null;

        try
        {
            // Every query here repeats the same column list and order, and each row goes through
            // the same Template constructor, so keep the lists identical.
            aResult = aDatabase.rawQuery("SELECT id, nombre, descripcion, fecha, activo, campos, secciones, marcaAgua, idOrigen, version, favourite, pasoApps, mostrarPantallaNombreFichero, esOnline, Condicionales FROM Template WHERE activo = 1", null);
        }
        catch(Exception e)
        {
            SystemUtils.Companion.logException(e);
        }

        return aResult;
    }

    static public Cursor getOrderedActiveCursor(SQLiteDatabase aDatabase)
    {
        Cursor aResult = null;

        try
        {
            // Booleans are stored as 0 or 1, so the ascending sort puts non-favourites first and
            // then orders by id. For example, favourite id 3 with non-favourites 1 and 2 comes out
            // as 1, 2, 3.
            aResult = aDatabase.rawQuery("SELECT id, nombre, descripcion, fecha, activo, campos, secciones, marcaAgua, idOrigen, version, favourite, pasoApps, mostrarPantallaNombreFichero, esOnline, Condicionales FROM Template WHERE activo = 1 ORDER BY favourite, id", null);
        }
        catch(Exception e)
        {
            SystemUtils.Companion.logException(e);
        }

        return aResult;
    }

    static public ArrayList<Template> getOrderedActiveTemplates(SQLiteDatabase aDatabase)
    {
        ArrayList<Template> aResult = new ArrayList<Template>();

        try
        {
            // A null cursor from a failed query makes moveToNext throw; the exception is caught
            // and logged, and an empty list is returned.
            Cursor aCursor = getOrderedActiveCursor(aDatabase);

            while(aCursor.moveToNext())
            {
                Template aTemplate = new Template(aCursor);

                aResult.add(aTemplate);
            }

            aCursor.close();
        }
        catch (Exception aException)
        {
            SystemUtils.Companion.logException(aException);
        }

        return aResult;
    }

    static public ArrayList<Template> getActiveTemplates(SQLiteDatabase aDatabase)
    {
        ArrayList<Template> aResult = new ArrayList<Template>();

        try
        {
            Cursor aCursor = getActiveCursor(aDatabase);

            while(aCursor.moveToNext())
            {
                Template aTemplate = new Template(aCursor);

                aResult.add(aTemplate);
            }

            aCursor.close();
        }
        catch (Exception aException)
        {
            SystemUtils.Companion.logException(aException);
        }

        return aResult;
    }

    static public Cursor getAllCursor(SQLiteDatabase aDatabase)
    {
        Cursor aResult = null;

        try
        {
            aResult = aDatabase.rawQuery("SELECT id, nombre, descripcion, fecha, activo, campos, secciones, marcaAgua, idOrigen, version, favourite, pasoApps, mostrarPantallaNombreFichero, esOnline, Condicionales FROM Template", null);
        }
        catch(Exception e)
        {
            SystemUtils.Companion.logException(e);
        }

        return aResult;
    }

    static public Cursor getCursorById(SQLiteDatabase aDatabase, long lIdTemplate)
    {
        Cursor aResult = null;

        try
        {
            aResult = aDatabase.rawQuery("SELECT id, nombre, descripcion, fecha, activo, campos, secciones, marcaAgua, idOrigen, version, favourite, pasoApps, mostrarPantallaNombreFichero, esOnline, Condicionales FROM Template WHERE id = ?",
                    new String []{Long.toString(lIdTemplate)});
        }
        catch(Exception e)
        {
            SystemUtils.Companion.logException(e);
        }

        return aResult;
    }

    static public Template getTemplateById(SQLiteDatabase aDatabase, long lIdTemplate)
    {
        Template aResult = null;

        try
        {
            Cursor aCursor = getCursorById(aDatabase, lIdTemplate);

            // id is the primary key, so this loop sees at most one row. With no row the result
            // stays null.
            while(aCursor.moveToNext())
            {
                aResult = new Template(aCursor);
            }

            aCursor.close();
        }
        catch (Exception aException)
        {
            SystemUtils.Companion.logException(aException);
        }

        return aResult;
    }

    static public ArrayList<Template> getAllTemplates(SQLiteDatabase aDatabase)
    {
        ArrayList<Template> aResult = new ArrayList<Template>();

        try
        {
            Cursor aCursor = getAllCursor(aDatabase);

            while(aCursor.moveToNext())
            {
                Template aTemplate = new Template(aCursor);

                aResult.add(aTemplate);
            }

            aCursor.close();
        }
        catch (Exception aException)
        {
            SystemUtils.Companion.logException(aException);
        }

        return aResult;
    }

    /**
     * Returns whether the row was written. replaceOrThrow inserts or replaces by id, so an
     * existing row with the same id is replaced as a whole.
     */
    static public boolean saveTemplate(SQLiteDatabase aDatabase, Template aTemplate)
    {
        boolean bResult;

        ContentValues aContentValues = new ContentValues();

        aContentValues.put("id", aTemplate.getId());
        aContentValues.put("nombre", aTemplate.getName());
        aContentValues.put("descripcion", aTemplate.getDescription());
        aContentValues.put("fecha", DateUtils.formatDate(aTemplate.getDate()));
        aContentValues.put("activo", aTemplate.isActive());

        // A serialization failure is only logged, and an empty string is stored so the save still
        // goes ahead. The same pattern is used for sections, jumps and conditions.
        String strCampos = "";
        try
        {
            strCampos = ObjectSerializer.serialize(aTemplate.getFields());
        }
        catch(Exception e)
        {
            SystemUtils.Companion.logWarning("Serializacion de campos", e);
        }
        aContentValues.put("campos", strCampos);

        String strSecciones = "";
        try
        {
            strSecciones = ObjectSerializer.serialize(aTemplate.getSections());
        }
        catch(Exception e)
        {
            SystemUtils.Companion.logWarning("Serializacion de secciones", e);
        }
        aContentValues.put("secciones", strSecciones);

        String strJumps = "";
        try
        {
            strJumps = ObjectSerializer.serialize(aTemplate.getAppJumps());
        }
        catch(Exception e)
        {
            SystemUtils.Companion.logWarning("Serializacion de saltos", e);
        }
        aContentValues.put("pasoApps", strJumps);

		// The watermark is written only for active templates. Because a replace deletes the old
		// row, an inactive template ends up with no stored watermark.
		if(aTemplate.isActive())
		{
            aContentValues.put("marcaAgua", aTemplate.getWatermark());
		}

		aContentValues.put("idOrigen", aTemplate.getOriginId());
		aContentValues.put("version", aTemplate.getVersion());
		aContentValues.put("favourite", aTemplate.isFavourite());

        aContentValues.put("mostrarPantallaNombreFichero", aTemplate.showNewFormScreen());
        aContentValues.put("esOnline", aTemplate.hasSpecialActions());

        String strConditions = "";
        try
        {
            strConditions = ObjectSerializer.serialize(aTemplate.getFieldConditions());
        }
        catch(Exception e)
        {
            SystemUtils.Companion.logWarning("Serializacion de condiciones", e);
        }
        aContentValues.put("Condicionales", strConditions);

        try
		{
			aDatabase.replaceOrThrow("Template", null, aContentValues);
			bResult = true;
		}
		catch (Exception e)
		{
			bResult = false;
			// Older tables may lack this column: add it and retry
			if(e.getMessage().contains("mostrarPantallaNombreFichero"))
			{
				try
				{
					aDatabase.execSQL("ALTER TABLE Template ADD COLUMN mostrarPantallaNombreFichero INTEGER DEFAULT 1");
					aDatabase.replaceOrThrow("Template", null, aContentValues);
					bResult = true;
				}
				catch (Exception e2)
				{
					SystemUtils.Companion.logWarning("onUpgrade", e2);
				}
			}
		}

        return bResult;
    }

    /**
     * Saves in list order and stops at the first failed save. An empty list returns true.
     */
    public static boolean saveTemplates(SQLiteDatabase aDatabase, ArrayList<Template> aTemplates)
    {
        boolean bResult = false;

        try
        {
            bResult = true;
            for(Template aTemplate : aTemplates)
            {
                if(!bResult) break;

                // Keep the favourite flag already stored for this template
                Template aTemplateTmp = TemplateTable.getTemplateById(aDatabase, aTemplate.getId());
                if(null != aTemplateTmp)
                {
                    aTemplate.setFavourite(aTemplateTmp.isFavourite());
                }

                bResult = saveTemplate(aDatabase, aTemplate);
            }
        }
        catch (Exception aException)
        {

        }

        return bResult;
    }

    static public boolean recreateTable(SQLiteDatabase aDatabase)
    {
        boolean bResult = false;

        // Create is tried only after the drop succeeds. A failed create after a successful drop
        // leaves no Template table.
        bResult = dropTable(aDatabase);
        if(bResult)
        {
            bResult = createTable(aDatabase);
        }

        return bResult;
    }

}
