/*
 * Drives the form screens end to end under Robolectric. Each test signs in against a FormServer
 * started on a free port, writes a new form row straight into the app's database and opens the
 * detail screen on that row's id. It then edits cells, clicks buttons and answers dialogs through
 * the helpers at the bottom: cell finds a field's view through each section fragment's controller,
 * type sets text and then idles the main looper, press clicks a button of the latest dialog, and
 * message reads that dialog's text. Assertions then read the database tables, the started intents
 * or the server's stored values. Because actions post their work to the looper, every UI step must
 * be idled before its effect is checked.
 */
package com.welrotix.form.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.welrotix.form.testing.StartHost.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.form.section.SectionDetailFragment;
import app.repository.StateChangeTable;
import app.util.FormStorage;

import com.draribex.qmbform.CellEvent;
import com.draribex.qmbform.view.DateFieldView;
import com.draribex.qmbform.view.ImageFieldView;
import com.draribex.qmbform.view.SectionView;
import com.welrotix.form.R;
import com.welrotix.form.comm.helpers.tasks.SyncTask;
import com.welrotix.form.db.FinishedFormTable;
import com.welrotix.form.db.FormTable;
import com.welrotix.form.model.Form;
import com.welrotix.form.testing.StartHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Calendar;
import java.util.GregorianCalendar;

import formserver.FormServer;

/**
 * The form screen's jobs, opened as the lists open it (a "formId" extra) after a sign-in against
 * the stand-in form server. Template 4 of stubs/formserver/store.xml has two sections, a
 * condition, a calculated field, a date and a repeated group; template 2 a special-action button.
 */
@RunWith(RobolectricTestRunner.class)
public class FormDetailActivityTest {
    /**
     * Started before each test and stopped after it; its port goes into the base URL the app talks
     * to.
     */
    private FormServer server;
    private Application app;
    /**
     * Taken from the login screen once sign-in is done; tests read and write form rows through it
     * directly, bypassing the screens.
     */
    private SQLiteDatabase database;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server pick a free port, which getPort reads back so the app's base URL
        // matches it.
        server = FormServer.start(0, new File(FormServer.DEFAULT_STORE));
        app = StartHost.startApplication("http://127.0.0.1:" + server.getPort() + "/");
        // Sign-in must finish before any form is opened, because the database handle comes from
        // the signed-in login screen.
        LoginActivity login = (LoginActivity) StartHost.startLauncher(app);
        StartHost.signIn(login, "DEMO", "ana", "secret");
        database = login.getDatabase();
    }

    @After
    public void tearDown() {
        // Stops the server so that the next test's start gets a fresh one on a new port.
        server.stop();
    }

    @Test
    public void valuesOfTwoSectionsAreSavedAndShownAgain() throws Exception {
        Form form = newForm(4);
        FormDetailActivity screen = open(form);
        assertEquals(form.getName(), screen.getSupportActionBar().getTitle().toString());
        type(screen, "zona", "North");
        type(screen, "nota", "Gate locked");
        // the picker hands its date to the cell, which shows the day alone
        ((DateFieldView) cell(screen, "fecha")).onDateSelected(new GregorianCalendar(2026, Calendar.JUNE, 14, 6, 3, 11).getTime());
        assertEquals("14-06-2026", edit(screen, "fecha").getText().toString());
        // Saving goes through both dialogs, so the values are in the table before the screen
        // finishes and a new screen reads them back.
        save(screen);
        screen.finish();

        // A second screen on the same id must load the stored values, not the ones still held by
        // the first screen.
        FormDetailActivity again = open(form);
        assertEquals("North", edit(again, "zona").getText().toString());
        assertEquals("Gate locked", edit(again, "nota").getText().toString());
        assertEquals("14-06-2026", edit(again, "fecha").getText().toString());
    }

    @Test
    public void emptyLinesOfARepeatedGroupCloseUpOnSave() throws Exception {
        Form form = newForm(4);
        FormDetailActivity screen = open(form);
        type(screen, "articulo.1", "Bolt");
        save(screen);

        // The values are read from the table rather than the screen, to check what the save
        // stored.
        Form saved = FormTable.getForm(database, form.getId());
        assertEquals("Bolt", saved.getValues().get("articulo.0").getValue());
        assertNull(saved.getValues().get("articulo.1"));
    }

    @Test
    public void conditionThatHoldsChecksItsDestination() throws Exception {
        FormDetailActivity screen = open(newForm(4));
        ViewGroup destination = (ViewGroup) cell(screen, "detalle");
        // The required-value text is searched only under the destination cell, so an error shown
        // on another cell does not count.
        String required = app.getString(R.string.required_value);
        type(screen, "estado", "bueno");
        TextView error = find(destination, TextView.class, required);
        // With the condition not met, the error text is either absent (find gives null) or present
        // but hidden.
        assertTrue(error == null || !error.isShown());

        // Typing malo into estado makes the condition hold, and the still empty destination then
        // shows its required error.
        type(screen, "estado", "malo");
        assertTrue(find(destination, TextView.class, required).isShown());
    }

    @Test
    public void calculatedFieldShowsItsResultWithEmptyOperandsAsZero() throws Exception {
        FormDetailActivity screen = open(newForm(4));
        // With only ancho set, alto counts as zero and area shows 0.00. Once alto is 2.5, area
        // shows 3 × 2.5 = 7.50, always with two decimals.
        type(screen, "ancho", "3");
        assertNotNull(find((ViewGroup) cell(screen, "area"), TextView.class, "0.00"));
        type(screen, "alto", "2.5");
        assertNotNull(find((ViewGroup) cell(screen, "area"), TextView.class, "7.50"));
    }

    @Test
    public void repeatedGroupGetsALine() throws Exception {
        FormDetailActivity screen = open(newForm(4));
        View line = cell(screen, "articulo.0");
        SectionView group = ancestor(line, SectionView.class);
        assertNotNull(find(group, TextView.class, "(0/2)"));
        // a single-line section shows its fields without the line controls
        SectionView single = ancestor(cell(screen, "zona"), SectionView.class);
        assertFalse(find(single, TextView.class, app.getString(R.string.add_line)).isShown());
        assertFalse(find(single, TextView.class, app.getString(R.string.label_delete_line)).isShown());

        TextView addLine = find(group, TextView.class, app.getString(R.string.add_line));
        assertTrue(addLine.isShown());
        ((View) addLine.getParent()).performClick();
        idle();
        assertNotNull(find(group, TextView.class, "(1/2)"));
        // The line's view, found before the click, is shown after it, and the counter has moved
        // from (0/2) to (1/2).
        assertTrue(line.isShown());
    }

    @Test
    public void draftIsDeleted() throws Exception {
        Form form = newForm(4);
        FormDetailActivity screen = open(form);
        screen.findViewById(R.id.delete_button).performClick();
        // Confirms the delete dialog; the row is then gone from the table and the screen has
        // started the form list.
        press(DialogInterface.BUTTON_POSITIVE);

        assertNull(FormTable.getForm(database, form.getId()));
        assertEquals(FormListActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void requiredFieldBlocksSending() throws Exception {
        Form form = newForm(4);
        FormDetailActivity screen = open(form);
        // Only detalle is filled while zona, which fillRequired also fills, stays empty, so
        // validation fails before anything is queued.
        type(screen, "detalle", "None");
        screen.findViewById(R.id.send_button).performClick();
        idle();

        assertEquals(app.getString(R.string.validate_form_error), message());
        // No change with 1 is stored for the form, so the send never got as far as the queue.
        assertNull(StateChangeTable.findChange(database, form.getId(), 1));
    }

    @Test
    public void sentFormReachesTheServer() throws Exception {
        Form form = newForm(4);
        FormDetailActivity screen = open(form);
        fillRequired(screen);
        screen.findViewById(R.id.send_button).performClick();
        idle();
        // Confirming starts the send, which completes asynchronously; that is why the next step
        // polls with waitFor instead of idling once.
        press(DialogInterface.BUTTON_POSITIVE);

        // the server's answer is followed by a sync of the lists, then the form list
        Intent next = waitFor(() -> shadowOf(screen).getNextStartedActivity());
        assertEquals(FormListActivity.class.getName(), next.getComponent().getClassName());
        // Counts finished forms bearing this form's name; the name from newForm is unique, so
        // forms made by other tests stay out of the count.
        int sent = 0;
        for (Form f : FinishedFormTable.loadForms(database)) {
            if (f.getName().equals(form.getName())) sent++;
        }
        assertEquals("the server lists the sent form once", 1, sent);
        assertNull("its change is done", StateChangeTable.findChange(database, form.getId(), 1));
    }

    @Test
    public void photoIsSentAfterItsForm() throws Exception {
        Form form = newForm(1);
        FormDetailActivity screen = open(form);
        type(screen, "cliente", "Acme Ltd");
        ((ImageFieldView) cell(screen, "foto")).makePhoto();
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        File photo = FormStorage.Companion.newJpgFile();
        // The folder may not exist yet, and FileOutputStream does not create missing parent
        // folders.
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("filePath", photo.getPath()));
        idle();
        screen.findViewById(R.id.send_button).performClick();
        idle();
        press(DialogInterface.BUTTON_POSITIVE);

        // the form, then its photo: the server took both when the sent message shows
        String sent = app.getString(R.string.comm_send_form_ok);
        // waitFor ends on a non-null value, so the lambda maps the wanted message to itself and
        // any other text to null.
        waitFor(() -> sent.equals(message()) ? sent : null);
        // Once the message shows, no change with 5 remains queued for the form.
        assertNull(StateChangeTable.findChange(database, form.getId(), 5));
    }

    @Test
    public void formSentOfflineIsQueued() throws Exception {
        Form form = newForm(4);
        FormDetailActivity screen = open(form);
        fillRequired(screen);
        // With the connection off, the send fails and the form's change with 1 stays stored, to be
        // sent later.
        sendOffline(screen);

        assertEquals(app.getString(R.string.comm_send_form_err), message());
        assertNotNull(StateChangeTable.findChange(database, form.getId(), 1));
    }

    @Test
    public void formWithASignatureGoesToTheSignApp() throws Exception {
        // Registers an activity of that package answering ACTION_SEND in the default category, so
        // the app's search for the sign app finds it.
        ComponentName signApp = new ComponentName("com.welrotix.sign", "com.welrotix.sign.ui.activities.LauncherActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(signApp);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(signApp, filter);
        Form form = newForm(5);
        FormDetailActivity screen = open(form);
        type(screen, "titular", "Ana");
        sendOffline(screen);
        // An offline send of template 5 ends with an offer to sign instead of a plain error.
        assertEquals(app.getString(R.string.comm_send_form_err_ask_to_sign), message());
        // Accepting starts the sign app, with the parameters file's Uri as the first EXTRA_STREAM
        // item.
        press(DialogInterface.BUTTON_POSITIVE);

        Intent request = shadowOf(screen).getNextStartedActivity();
        assertEquals(signApp, request.getComponent());
        Uri parameters = request.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        // The Uri's last path segment names the file under the app's send2form folder.
        File file = new File(app.getFilesDir(), "send2form/" + parameters.getLastPathSegment());
        assertTrue(file.exists());
        assertTrue(FormTable.getForm(database, form.getId()).hasSendToSign());

        // the sign app's answer ends the request: its file goes, the list shows again
        shadowOf(screen).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertFalse(file.exists());
        assertEquals(FormListActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signRequestWithoutTheSignAppLeavesNoParametersOnSharedStorage() throws Exception {
        // With checkActivities on, starting an activity that nothing resolves throws, as on a
        // device without the sign app.
        shadowOf(app).checkActivities(true);
        // the shared folder of the app's earlier versions
        File shared = new File(FormStorage.Companion.getBaseDirPath());
        // The folder is created so that the listing below returns an array; File.list gives null
        // for a missing folder.
        shared.mkdirs();
        FormDetailActivity screen = open(newForm(5));
        type(screen, "titular", "Ana");
        sendOffline(screen);
        press(DialogInterface.BUTTON_POSITIVE);

        assertEquals(app.getString(R.string.comm_send_sign_err), message());
        // The failed request must leave no _signparameters.txt file in that folder.
        assertEquals(0, shared.list((folder, name) -> name.endsWith("_signparameters.txt")).length);
    }

    @Test
    public void specialActionShowsTheServersAnswer() throws Exception {
        FormDetailActivity screen = open(newForm(2));
        type(screen, "codigoCliente", "C2");
        // Clicks the first Button under buscar's cell; null text means any Button matches.
        find((ViewGroup) cell(screen, "buscar"), Button.class, null).performClick();

        // The answer arrives asynchronously, so the test polls until nombreCliente holds Globex
        // Inc, the name the server gives for C2.
        waitFor(() -> "Globex Inc".equals(edit(screen, "nombreCliente").getText().toString()) ? true : null);
    }

    @Test
    public void signAppsBroadcastMarksTheFormSigned() throws Exception {
        Form form = newForm(4);
        open(form);
        // Mimics the sign app's answer: the form's unique id with a document state of 1.
        Intent answer = new Intent("com.welrotix.form.OrderedBroadcast")
                .putExtra("SignUniqueId", form.getUniqueId()).putExtra("SignDocumentState", 1);
        Bundle[] extras = new Bundle[1];
        // An ordered broadcast with a final receiver lets the test read the result extras the
        // app's receiver set.
        app.sendOrderedBroadcast(answer, null, new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                extras[0] = getResultExtras(true);
            }
        }, null, 0, null, null);
        idle();

        // The app answers FormReceptionOk, stores internal state 3 and queues a change with 1.
        assertTrue(extras[0].getBoolean("FormReceptionOk"));
        assertEquals(3, FormTable.getForm(database, form.getId()).getInternalState());
        assertNotNull(StateChangeTable.findChange(database, form.getId(), 1));
    }

    @Test
    public void synchronizedScreenLoadsTheFormsPdf() throws Exception {
        Intent intent = new Intent(app, SynchronizedFormDetailActivity.class)
                .putExtra("formState", 1).putExtra("formId", "502");
        // setup runs the screen through create, start and resume, and idle lets its loading finish
        // before the title is read.
        SynchronizedFormDetailActivity screen = Robolectric.buildActivity(SynchronizedFormDetailActivity.class, intent).setup().get();
        idle();
        assertEquals("Delivery done", screen.getSupportActionBar().getTitle().toString());

        String url = shadowOf((WebView) screen.findViewById(R.id.webview_pdf)).getLastLoadedUrl();
        // The expected URL ends with a slash and the id's bytes in Base64 without line breaks,
        // after a fixed embedded-viewer prefix.
        String id = android.util.Base64.encodeToString("502".getBytes(), android.util.Base64.NO_WRAP);
        assertTrue(url, url.startsWith("https://docs.google.com/gview?embedded=true&url=") && url.endsWith("/" + id));
    }

    @Test
    public void screensOfAFormNoLongerStoredClose() {
        Intent intent = new Intent(app, FormDetailActivity.class).putExtra("formId", "L404");
        // create is enough here: the screen is already finishing when no stored form has the id
        // L404. The same holds for the synchronized screen below.
        assertTrue(Robolectric.buildActivity(FormDetailActivity.class, intent).create().get().isFinishing());
        intent = new Intent(app, SynchronizedFormDetailActivity.class).putExtra("formState", 9).putExtra("formId", "L404");
        assertTrue(Robolectric.buildActivity(SynchronizedFormDetailActivity.class, intent).create().get().isFinishing());
    }

    @Test
    public void backSavesTheDraft() throws Exception {
        Form form = newForm(4);
        FormDetailActivity screen = open(form);
        type(screen, "zona", "South");
        // Back asks whether to save and exit. The first press confirms and saves; the second
        // closes the success message, and then the form list starts.
        screen.onBackPressed();
        assertEquals(app.getString(R.string.ask_for_save_and_exit), message());
        press(DialogInterface.BUTTON_POSITIVE);
        press(DialogInterface.BUTTON_POSITIVE);

        assertEquals("South", FormTable.getForm(database, form.getId()).getValues().get("zona").getValue());
        assertEquals(FormListActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signatureCancelledAfterSendingFinishesTheFormOnTheServer() throws Exception {
        Form form = newForm(5);
        FormDetailActivity screen = sendToSign(form);
        // Declining the sign offer after an online send still leads to a started screen.
        press(DialogInterface.BUTTON_NEGATIVE);

        waitFor(() -> shadowOf(screen).getNextStartedActivity());
        // The server's id is looked up by the form's name, then used both for the server's estado
        // and as the key of the local change.
        String id = onServer(form.getName(), "id");
        assertEquals("1", onServer(id, "estado"));
        assertNull(StateChangeTable.findChange(database, id, 1));
    }

    @Test
    public void signatureDeclinedOfflineWaitsForTheFormAndGoesOutWithIt() throws Exception {
        Form form = newForm(5);
        FormDetailActivity screen = open(form);
        type(screen, "titular", "Ana");
        sendOffline(screen);
        press(DialogInterface.BUTTON_NEGATIVE);

        // Declining offline queues a change that isReady reports false for while the form is not
        // yet on the server; the empty id confirms the server has no form of that name.
        assertFalse("sent once the form is on the server", StateChangeTable.findChange(database, form.getId(), 1).isReady());
        assertEquals("", onServer(form.getName(), "id"));
        // Turning the connection back on lets SyncTask send the form first and the waiting change
        // after it. The callback flips done, which waitFor polls.
        StartHost.setConnected(app, true);
        boolean[] done = new boolean[1];
        new SyncTask(screen, () -> done[0] = true, false).execute();
        waitFor(() -> done[0] ? true : null);
        assertEquals("1", onServer(form.getName(), "estado"));
        // Both went out: the server reports estado 1 and no change is left queued.
        assertTrue(StateChangeTable.getChanges(database).isEmpty());
    }

    @Test
    public void synchronizedScreenOfAPendingSignatureSignsOrSyncsIt() throws Exception {
        Form form = newForm(5);
        sendToSign(form);
        String id = onServer(form.getName(), "id");
        // formState 9 matches the estado the server reported after sendToSign.
        Intent intent = new Intent(app, SynchronizedFormDetailActivity.class).putExtra("formState", 9).putExtra("formId", id);
        SynchronizedFormDetailActivity screen = Robolectric.buildActivity(SynchronizedFormDetailActivity.class, intent).setup().get();
        idle();
        View sign = screen.findViewById(R.id.button_sign);
        assertEquals(View.VISIBLE, sign.getVisibility());
        sign.performClick();
        // The sign button asks first, and accepting starts a request for a result to the sign
        // app's package.
        assertEquals(app.getString(R.string.label_sign_form), message());
        press(DialogInterface.BUTTON_POSITIVE);
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("com.welrotix.sign", request.getComponent().getPackageName());
        assertTrue(FormTable.getForm(database, id).hasSendToSign());
        // the sign app's answer ends the request: its parameters file goes
        File requests = new File(app.getFilesDir(), "send2form");
        // The count going from 1 to 0 shows that the result handler removes the one file the
        // request wrote.
        assertEquals(1, requests.list().length);
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals(0, requests.list().length);

        View sync = screen.findViewById(R.id.button_sync);
        assertEquals(View.VISIBLE, sync.getVisibility());
        // Sync queues the change to signed and sends it; the screen finishes once the server has
        // taken it.
        sync.performClick();
        // the change to signed is queued, then sent: done when the server took it
        waitFor(() -> StateChangeTable.findChange(database, id, 1) == null ? true : null);
        assertEquals("1", onServer(id, "estado"));
        assertTrue(screen.isFinishing());
    }

    /** Sends a form of template 5 online: the server holds it waiting for its signature, the screen asks to sign. */
    private FormDetailActivity sendToSign(Form form) throws Exception {
        FormDetailActivity screen = open(form);
        type(screen, "titular", "Ana");
        // The connection is left as the sign-in set it, so the form goes out online and the
        // server's answer offers to sign.
        screen.findViewById(R.id.send_button).performClick();
        idle();
        press(DialogInterface.BUTTON_POSITIVE);
        String ask = app.getString(R.string.comm_send_form_ok_ask_sign);
        waitFor(() -> ask.equals(message()) ? ask : null);
        // After the online send, the server reports estado 9 for a form of this template.
        assertEquals("9", onServer(form.getName(), "estado"));
        return screen;
    }

    /** An element of a form the stand-in server holds, by its id or name ("" when none). */
    private String onServer(String form, String element) throws Exception {
        return StartHost.onServer(server, form, element);
    }

    /** A new form of a template, as the template list makes it (named apart: the database outlives a test). */
    private Form newForm(long templateId) {
        // nanoTime makes the name unique, which the finished-form count and the server lookups by
        // name rely on.
        Form form = new Form(templateId, "Form_12_" + System.nanoTime(), false);
        FormTable.saveForm(database, form);
        return form;
    }

    private FormDetailActivity open(Form form) {
        Intent intent = new Intent(app, FormDetailActivity.class).putExtra("formId", form.getId());
        // setup runs create, start, resume and the first layout; idle then lets the sections
        // render their cells before any lookup.
        FormDetailActivity screen = Robolectric.buildActivity(FormDetailActivity.class, intent).setup().get();
        idle();
        return screen;
    }

    private void save(FormDetailActivity screen) {
        // Save shows two dialogs: a confirm, then a save_form_ok message whose button closes it.
        // Checking the text between the presses proves the save succeeded.
        screen.findViewById(R.id.save_button).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.save_form_ok), message());
        press(DialogInterface.BUTTON_POSITIVE);
    }

    private void sendOffline(FormDetailActivity screen) {
        // The connection is turned off before the click and is not turned back on here, so later
        // sends in the same test stay offline unless set again.
        StartHost.setConnected(app, false);
        screen.findViewById(R.id.send_button).performClick();
        idle();
        press(DialogInterface.BUTTON_POSITIVE);
    }

    private static void fillRequired(FormDetailActivity screen) {
        type(screen, "zona", "North");
        type(screen, "detalle", "None");
    }

    private static View cell(FormDetailActivity screen, String field) {
        // Asks each fragment's controller for the field and returns the first cell found. A field
        // with a .n suffix names line n of a repeated group.
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            // Every fragment is cast to SectionDetailFragment, so the screen is expected to hold
            // only section fragments.
            CellEvent event = ((SectionDetailFragment) f).getFormController().getCell(field);
            if (event != null) return event.getCell();
        }
        throw new AssertionError("no cell " + field);
    }

    private static EditText edit(FormDetailActivity screen, String field) {
        // The cell's first EditText, searched depth first.
        return find((ViewGroup) cell(screen, field), EditText.class, null);
    }

    private static void type(FormDetailActivity screen, String field, String text) {
        // setText fires the field's watchers, and idle lets the conditions and calculations they
        // post run before anything is checked.
        edit(screen, field).setText(text);
        idle();
    }

    /** The first view of the type under the group (with the text, when one is given). */
    private static <V extends View> V find(ViewGroup group, Class<V> type, String text) {
        // Searches depth first with children in order, so a match in an earlier child's subtree
        // wins over a later sibling. The text check casts to TextView, so a text may only be given
        // for TextView types. Returns null when nothing matches.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (type.isInstance(child) && (text == null || text.equals(((TextView) child).getText().toString()))) {
                return type.cast(child);
            }
            if (child instanceof ViewGroup) {
                V found = find((ViewGroup) child, type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static <V> V ancestor(View view, Class<V> type) {
        while (!type.isInstance(view)) view = (View) view.getParent();
        return type.cast(view);
    }

    private static String message() {
        // Reads the message of the most recently shown dialog, which may already have been
        // dismissed.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void press(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog may be an AndroidX or a platform AlertDialog; both take the same
        // DialogInterface button constants.
        Button button = dialog instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        idle();
    }

    /** Runs the screen's posted and delayed work (the sections render after a few delays). */
    private static void idle() {
        // Ten steps of 200 ms move the looper clock on by two seconds in all, running every task
        // that falls due on the way.
        for (int i = 0; i < 10; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }
}
