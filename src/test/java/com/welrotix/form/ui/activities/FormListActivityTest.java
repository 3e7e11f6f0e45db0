/*
 * Drives the form list, the template list and the new-form screen after a real sign-in through the
 * launcher. Every screen reads the forms and templates that this sign-in stored. The helpers at
 * the bottom do the reading and acting: rows idles the main looper and returns the list view, and
 * texts and names collect one text view per visible row. Drawer clicks switch the one
 * FormListActivity between drafts, pending and finished forms. The template screen is reached only
 * by a drawer click, and start then builds it from the intent the click produced.
 */
package com.welrotix.form.ui.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.welrotix.form.testing.StartHost.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.welrotix.form.R;
import com.welrotix.form.db.DatabaseManager;
import com.welrotix.form.db.FormTable;
import com.welrotix.form.testing.StartHost;
import com.welrotix.form.ui.helpers.BaseApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import app.cursor.FormCursorAdapter;
import app.repository.TemplateTable;
import formserver.FormServer;

/** The form list, the template list and the new form, from the sign-in against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp") // tall enough to lay out every row of the lists
public class FormListActivityTest {
    /**
     * serveAlso restarts the server on the same port and replaces this field, so tearDown always
     * stops whichever server is current.
     */
    private FormServer server;
    private Application app;
    /**
     * The controller is kept so tests can drive the list's lifecycle (pause, resume, newIntent)
     * after setUp.
     */
    private ActivityController<FormListActivity> listing;
    private FormListActivity list;

    @Before
    public void setUp() throws Exception {
        // Port 0 leaves the choice of a free port to the system, and getPort then supplies that
        // port for the app's base URL.
        server = FormServer.start(0, new File(FormServer.DEFAULT_STORE));
        app = StartHost.startApplication("http://127.0.0.1:" + server.getPort() + "/");
        // signIn returns the intent the login screen started, so building the list from it gives
        // the list the same extras it gets after a real sign-in.
        Intent next = StartHost.signIn(StartHost.startLauncher(app), "DEMO", "ana", "secret");
        listing = Robolectric.buildActivity(FormListActivity.class, next).setup();
        list = listing.get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void drawerListsTheServersDraftsPendingAndFinishedForms() {
        // The drafts page is the one shown right after sign-in, so this checks both the default
        // page and its title.
        assertEquals(Arrays.asList("Annex draft", "Audit draft"), names(list));
        assertEquals(Arrays.asList("Inspection", "Audit (old)"), texts(list, R.id.text_description));
        assertEquals(app.getString(R.string.menu_item_forms), list.getSupportActionBar().getTitle());

        // A drawer row reloads the list in the same activity; it does not start a new screen.
        list.findViewById(R.id.layout_sign_pending).performClick();
        assertEquals(Collections.singletonList("Roof to sign"), names(list));

        list.findViewById(R.id.layout_finished).performClick();
        assertEquals(Collections.singletonList("Delivery done"), names(list));
        assertEquals(app.getString(R.string.menu_item_finished), list.getSupportActionBar().getTitle());
    }

    @Test
    public void searchMatchesTheFormOrItsTemplateName() throws Exception {
        search(list, "insp");
        // The lambda yields null until the filtered list is down to one row, then returns its
        // names. "insp" matches the draft whose template is Inspection, not its form name.
        assertEquals(Collections.singletonList("Annex draft"), waitFor(() -> names(list).size() == 1 ? names(list) : null));
        search(list, "audit");
        // The lambda waits until the filtered rows include "Audit draft", the form whose own name
        // and template both contain "audit".
        assertEquals(Collections.singletonList("Audit draft"), waitFor(() -> names(list).contains("Audit draft") ? names(list) : null));
    }

    @Test
    public void aDraftOpensInTheFormScreenTheOthersInTheSynchronizedScreen() {
        // Row 1 is "Audit draft", the second name on the drafts page, and its form id is 500.
        Intent draft = open(list, 1);
        assertEquals(FormDetailActivity.class.getName(), draft.getComponent().getClassName());
        assertEquals("500", draft.getStringExtra("formId"));

        list.findViewById(R.id.layout_sign_pending).performClick();
        // The pending page has a single row, so row 0 is its only form.
        Intent pending = open(list, 0);
        assertEquals(SynchronizedFormDetailActivity.class.getName(), pending.getComponent().getClassName());
        assertEquals(9, pending.getIntExtra("formState", 0));

        list.findViewById(R.id.layout_finished).performClick();
        Intent finished = open(list, 0);
        assertEquals(SynchronizedFormDetailActivity.class.getName(), finished.getComponent().getClassName());
        assertEquals("502", finished.getStringExtra("formId"));
        assertEquals(1, finished.getIntExtra("formState", 0));
    }

    @Test
    public void pullToRefreshOnBothListsFetchesFromTheServer() throws Exception {
        // The template screen is opened before the server changes, so both lists still hold only
        // the sign-in data when the pull starts.
        TemplateListActivity templates = templates();
        // Adds one draft and one template to the server's store. Neither list shows them until a
        // pull fetches from the server.
        serveAlso("<formulario empresa=\"DEMO\" usuario=\"12\" modificado=\"2026-04-01T08:00:00\"><id>504</id><estado>7</estado>"
                + "<idPlantilla>1</idPlantilla><nombre>New draft</nombre><fechaEnvio>2026-04-01T08:00:00</fechaEnvio>"
                + "<idExterno/><idTransaccion>T504</idTransaccion><Campos/></formulario>"
                + "<plantilla empresa=\"DEMO\"><id>6</id><nombre>Survey</nombre><descripcion/><fecha>2026-04-01T09:00:00</fecha>"
                + "<activo>true</activo><idOrigen>6</idOrigen><version>1</version><secciones/><pasoApps/><Condicionales/><marcaAgua/>"
                + "<mostrarPantallaNombreFichero>false</mostrarPantallaNombreFichero><esOnline>false</esOnline></plantilla>");

        // After the pull the new template "Survey" comes last among the templates, and the new
        // draft comes first among the drafts.
        assertEquals(Arrays.asList("Inspection", "Delivery", "Checklist", "Contract", "Survey"), pull(templates, () -> names(templates)));
        assertEquals(Arrays.asList("New draft", "Annex draft", "Audit draft"), pull(list, () -> names(list)));
    }

    @Test
    public void drawerSwitchesFingerprintSyncsOpensTemplatesShowsLanguagesAndExitsToLogin() throws Exception {
        enrollFingerprint();
        // A fresh list is built after enrolment, so its drawer's fingerprint row is created with
        // the sensor already present.
        FormListActivity screen = start(FormListActivity.class, list.getIntent());
        screen.findViewById(R.id.layout_fingerprint).performClick();
        assertTrue(BaseApplication.formEngine.isFingerprintEnabled());
        assertTrue(((SwitchCompat) screen.findViewById(R.id.switch_fingerprint)).isChecked());

        screen.findViewById(R.id.layout_synchronize).performClick();
        ProgressDialog sync = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(8, sync.getMax());
        // The lambda returns null while the progress dialog is showing, so this blocks until the
        // sync has closed it.
        waitFor(() -> sync.isShowing() ? null : true);

        screen.findViewById(R.id.layout_english_language).performClick();
        assertEquals(app.getString(R.string.coming_soon), ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.layout_templates).performClick();
        // getNextStartedActivity removes the intent it returns, so the exit check below sees only
        // the login intent.
        assertEquals(TemplateListActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        screen.findViewById(R.id.layout_exit).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void templateListSearchesByNameAndKeepsAFavourite() throws Exception {
        TemplateListActivity templates = templates();
        // The template list starts with the four templates from the sign-in data.
        assertEquals(Arrays.asList("Inspection", "Delivery", "Checklist", "Contract"), names(templates));

        search(templates, "DELI");
        assertEquals(Collections.singletonList("Delivery"), waitFor(() -> names(templates).size() == 1 ? names(templates) : null));

        // After the filter, row 0 is "Delivery", the template with id 2 in the table.
        rows(templates).getChildAt(0).findViewById(R.id.icon_favourite).performClick();
        assertTrue(TemplateTable.getTemplateById(list.getDatabase(), 2).isFavourite());
    }

    @Test
    public void aTemplateOpensANewFormNamedAfterTemplateUserAndTime() {
        TemplateListActivity templates = templates();
        rows(templates).getChildAt(0).findViewById(R.id.layout_request).performClick();

        Intent form = shadowOf(templates).getNextStartedActivity();
        assertEquals(FormDetailActivity.class.getName(), form.getComponent().getClassName());
        String name = FormTable.getForm(list.getDatabase(), form.getStringExtra("formId")).getName();
        // The expected name is the template name, user id 12 and a 14-digit time, for example
        // "Inspection_12_" followed by fourteen digits.
        assertTrue(name, name.matches("Inspection_12_\\d{14}"));
    }

    @Test
    public void newFormScreenSavesTheTypedNameOrElseTemplateUserAndTime() {
        // Blanks before and after the typed name are dropped. An empty name falls back to the
        // template, user and time pattern.
        assertEquals("Truck 7", newForm(" Truck 7 "));
        assertTrue(newForm("").matches("Delivery_12_\\d{14}"));
    }

    /** Names a form from template 2 in the new-form screen and returns the name of the form that opens. */
    private String newForm(String typed) {
        // Template 2 is "Delivery", and the label must show it before anything is typed.
        NewFormActivity screen = start(NewFormActivity.class, new Intent(app, NewFormActivity.class).putExtra("templateId", 2L));
        assertEquals("Delivery", ((TextView) screen.findViewById(R.id.lbl_name)).getText().toString());
        ((EditText) screen.findViewById(R.id.txt_form_name)).setText(typed);
        screen.findViewById(R.id.button_accept).performClick();

        Intent form = shadowOf(screen).getNextStartedActivity();
        assertEquals(FormDetailActivity.class.getName(), form.getComponent().getClassName());
        // The form is looked up by the id the detail intent carries, which proves the form was
        // stored before the screen opened.
        return FormTable.getForm(list.getDatabase(), form.getStringExtra("formId")).getName();
    }

    @Test
    public void newFormScreenWithoutItsTemplateCloses() {
        // No template has id 99, so the screen finishes during setup.
        assertTrue(start(NewFormActivity.class, new Intent(app, NewFormActivity.class).putExtra("templateId", 99L)).isFinishing());
    }

    @Test
    public void templateListWaitsForMissingPermissions() {
        // With the camera denied, opening the template list requests exactly that permission and
        // nothing else.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        TemplateListActivity templates = templates();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, shadowOf(templates).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void templateDrawerFingerprintRowTurnsItsSwitch() {
        enrollFingerprint();
        TemplateListActivity templates = templates();
        templates.findViewById(R.id.layout_fingerprint).performClick();
        assertTrue(((SwitchCompat) templates.findViewById(R.id.switch_fingerprint)).isChecked());
    }

    @Test
    public void templatesSyncedIntoAnEmptyListAreShown() throws Exception {
        // Emptying the template table makes the template screen start with no rows.
        TemplateTable.recreateTable(list.getDatabase());
        TemplateListActivity templates = templates();
        assertEquals(Collections.emptyList(), names(templates));
        // the sync fetches again the template that the drafts use
        assertEquals(Collections.singletonList("Inspection"), pull(templates, () -> names(templates)));
    }

    @Test
    public void aPendingTransactionKeepsItsSearchWhenTheListIsRebuilt() {
        // The static pending transaction id makes the rebuilt list search for it, which leaves
        // only the form of transaction T500.
        BaseActivity.pendingFormId = "T500";
        // newIntent with refreshList on the existing controller rebuilds the list without creating
        // a new activity.
        listing.newIntent(new Intent(app, FormListActivity.class).putExtra("refreshList", true));
        assertEquals(Collections.singletonList("Audit draft"), names(list));
    }

    @Test
    public void anEmptySearchReturnsToTheListItLeft() {
        // State 9 is the value the pending screen passes on, so the adapter starts on the one-form
        // pending list. Searching T500 and then clearing the search must bring the count back to
        // that one form.
        FormCursorAdapter forms = new FormCursorAdapter(list, list, list.getDatabase(), 9, FormListActivity.criteriaOrder, FormListActivity.sortOrder);
        forms.searchForms("T500", FormListActivity.criteriaOrder, FormListActivity.sortOrder);
        forms.searchForms("", FormListActivity.criteriaOrder, FormListActivity.sortOrder);
        assertEquals(1, forms.getItemCount());
    }

    @Test
    public void formsAreOrderedByTheChosenCriteria() {
        // Both orders are static fields on FormListActivity, and the list reads them when the
        // forms row is clicked.
        FormListActivity.criteriaOrder = DatabaseManager.CurrentCriteriaOrder.templateName;
        FormListActivity.sortOrder = DatabaseManager.CurrentOrder.ascending;
        list.findViewById(R.id.layout_forms).performClick();
        // By template name ascending, "Audit (old)" sorts before "Inspection", so "Audit draft"
        // comes first. By form name, "Annex" precedes "Audit".
        assertEquals(Arrays.asList("Audit draft", "Annex draft"), names(list));

        FormListActivity.criteriaOrder = DatabaseManager.CurrentCriteriaOrder.formName;
        list.findViewById(R.id.layout_forms).performClick();
        assertEquals(Arrays.asList("Annex draft", "Audit draft"), names(list));
    }

    @Test
    public void templateDrawerReturnsToTheChosenList() {
        TemplateListActivity templates = templates();
        // Choosing a list from the template drawer finishes the template screen; it does not start
        // another list.
        templates.findViewById(R.id.layout_finished).performClick();
        assertTrue(templates.isFinishing());

        // The list applies the chosen page when it resumes, so a pause and resume acts out the
        // return to it.
        listing.pause().resume();
        assertEquals(Collections.singletonList("Delivery done"), names(list));
    }

    /** The device has a sensor with an enrolled finger and a secure lock screen. */
    private void enrollFingerprint() {
        // Shadow.extract reaches Robolectric's shadow of the system fingerprint service so the
        // test can set its state.
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
    }

    private TemplateListActivity templates() {
        list.findViewById(R.id.layout_templates).performClick();
        // Clicking the drawer row only records the started intent, so start builds the template
        // screen from it.
        return start(TemplateListActivity.class, shadowOf(list).getNextStartedActivity());
    }

    /** The server now also holds the given entries (restarted on its port with a larger store). */
    private void serveAlso(String entries) throws Exception {
        int port = server.getPort();
        server.stop();
        // Reusing the port keeps the app's base URL valid. The entries are inserted into the store
        // text just before its closing store tag.
        server = StartHost.serveStore(port, store -> store.replace("</store>", entries + "</store>"));
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup runs create, start and resume; idling the main looper afterwards runs the work
        // those steps posted.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void search(Activity screen, String text) {
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery(text, false);
    }

    private static ViewGroup rows(Activity screen) {
        // Idling first lets posted adapter updates and layout land before the rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        return screen.findViewById(R.id.activity_list);
    }

    /** The names the list shows, top to bottom. */
    private static List<String> names(Activity screen) {
        return texts(screen, R.id.text_name);
    }

    private static List<String> texts(Activity screen, int id) {
        ViewGroup rows = rows(screen);
        List<String> texts = new ArrayList<>();
        // The visibility check sits in the loop condition, so a hidden list yields an empty list
        // even when it still holds child views.
        for (int i = 0; rows.getVisibility() == View.VISIBLE && i < rows.getChildCount(); i++) {
            texts.add(((TextView) rows.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** Pulls the list down (its refresh listener) and reads it once the refresh has ended. */
    private static <T> T pull(Activity screen, Supplier<T> shown) throws InterruptedException {
        SwipeRefreshLayout refresh = screen.findViewById(R.id.activity_list_refresh_layout);
        // The private mListener field is read by reflection and called directly, because no swipe
        // gesture is played.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        // The lambda returns null while the refresh spinner runs, then reads the list once the
        // spinner stops.
        return waitFor(() -> refresh.isRefreshing() ? null : shown.get());
    }

    private static Intent open(Activity screen, int row) {
        // Clicking a row's request area starts the next screen, and the intent is read back from
        // the activity's shadow.
        rows(screen).getChildAt(row).findViewById(R.id.layout_request).performClick();
        return shadowOf(screen).getNextStartedActivity();
    }
}
