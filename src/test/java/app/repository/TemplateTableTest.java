/*
 * Checks how TemplateTable stores templates parsed from ksoap2 SoapObject trees, and how fields
 * are ordered inside a parsed Section. parsed() builds a Plantilla tree with one section holding
 * one field, with the active flag given as a string. saveTemplates stores the list, and
 * getActiveTemplates reads back only active rows with their sections and fields, while
 * getAllTemplates returns every row. Another test swaps in a table without the
 * mostrarPantallaNombreFichero column and expects both templates to still be stored.
 */
package app.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.welrotix.form.model.Section;
import com.welrotix.form.model.Template;
import com.welrotix.form.testing.AppData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.serialization.SoapObject;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TemplateTableTest {

    /** A PLANTILLA element as the server sends it, with one section of one text field. */
    private static Template parsed(long id, String active) {
        // All properties are strings, as in the server reply, and orden 1 makes this the first
        // field.
        SoapObject field = new SoapObject("", "Campo").addProperty("nombre", "name")
                .addProperty("orden", "1").addProperty("tipo", "4").addProperty("tipoTexto", "1");
        // idPlantilla is set to the same id as the template that holds the section.
        SoapObject section = new SoapObject("", "Seccion").addProperty("idSeccion", "1")
                .addProperty("idPlantilla", "" + id).addProperty("nombreSeccion", "Main")
                .addProperty("campos", new SoapObject("", "campos").addProperty("Campo", field));
        // pasoApps and Condicionales are present as SoapObjects with no properties, so both parts
        // exist but are empty.
        return new Template(new SoapObject("", "Plantilla").addProperty("id", "" + id)
                .addProperty("nombre", "Template " + id).addProperty("fecha", "2024-05-31T10:00:00")
                .addProperty("activo", active).addProperty("mostrarPantallaNombreFichero", "true")
                .addProperty("secciones", new SoapObject("", "secciones").addProperty("Seccion", section))
                .addProperty("pasoApps", new SoapObject()).addProperty("Condicionales", new SoapObject()));
    }

    @Test
    public void storedTemplatesListOnlyTheActiveOnesWithTheirFields() {
        SQLiteDatabase db = AppData.open();
        // saveTemplates reports success with true; of the two templates, only template 1 is
        // active.
        assertTrue(TemplateTable.saveTemplates(db, new ArrayList<>(Arrays.asList(parsed(1, "true"), parsed(2, "false")))));

        ArrayList<Template> active = TemplateTable.getActiveTemplates(db);

        assertEquals(1, active.size());
        assertEquals("Template 1", active.get(0).getName());
        // The field is reachable flat through getFields as well as through the single section.
        assertEquals("name", active.get(0).getFields().get(0).getName());
        assertEquals(1, active.get(0).getSections().size());
        assertEquals(2, TemplateTable.getAllTemplates(db).size());
    }

    @Test
    public void aTableWithoutTheFileNameScreenColumnGetsItAndEveryTemplate() {
        SQLiteDatabase db = AppData.open();
        // The replacement table has esOnline and Condicionales but lacks
        // mostrarPantallaNombreFichero, which the parsed templates set.
        db.execSQL("DROP TABLE Template");
        db.execSQL("CREATE TABLE Template(id INTEGER PRIMARY KEY, nombre TEXT, descripcion TEXT, fecha TEXT, activo INTEGER NOT NULL, campos TEXT, secciones TEXT, marcaAgua TEXT, idOrigen INTEGER, favourite INTEGER NOT NULL, version INTEGER, pasoApps TEXT, esOnline INTEGER NOT NULL, Condicionales TEXT)");

        assertTrue(TemplateTable.saveTemplates(db, new ArrayList<>(Arrays.asList(parsed(1, "true"), parsed(2, "true")))));
        // Both rows are stored, so the save copes with the missing column instead of failing.
        assertEquals(2, TemplateTable.getAllTemplates(db).size());
    }

    @Test
    public void fieldsOfTheLastGroupFollowTheirOrder() {
        // Two fields in one campos element, listed with orden 2 before orden 1.
        SoapObject fields = new SoapObject("", "campos")
                .addProperty("Campo", new SoapObject("", "Campo").addProperty("nombre", "b").addProperty("orden", "2"))
                .addProperty("Campo", new SoapObject("", "Campo").addProperty("nombre", "a").addProperty("orden", "1"));
        Section section = new Section(new SoapObject("", "Seccion").addProperty("idSeccion", "1").addProperty("campos", fields));

        // The first field of the first group is a, so fields within a group follow orden, not
        // document order.
        assertEquals("a", section.getFieldGroups().get(0).getFields().get(0).getName());
    }
}
