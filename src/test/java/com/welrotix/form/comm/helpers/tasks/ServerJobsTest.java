/*
 * Drives the app's server jobs end to end against a FormServer on a local port. setUp starts the
 * app, signs in on LoginActivity and takes its database, and each test then starts a sender or
 * task as the screens do. Every listener is a dynamic proxy that appends the called method and its
 * first argument to calls. answer waits for the next entry and checks its method name, so outcomes
 * are read in the order the tasks report them. Results are checked in the local tables and in the
 * server's store and attachments.
 */
package com.welrotix.form.comm.helpers.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.draribex.qmbform.descriptor.Value;
import com.welrotix.form.db.FinishedFormTable;
import com.welrotix.form.db.FormTable;
import com.welrotix.form.model.File;
import com.welrotix.form.model.Form;
import com.welrotix.form.model.StateChange;
import com.welrotix.form.testing.StartHost;
import com.welrotix.form.ui.activities.BaseActivity;
import com.welrotix.form.ui.activities.LoginActivity;
import com.welrotix.form.ui.helpers.BaseApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import app.repository.PhotoTable;
import app.repository.StateChangeTable;
import app.repository.TemplateTable;
import app.response.FormDetailResponse;
import app.response.FormResult;
import app.response.TextResponse;
import app.util.DateUtils;
import app.util.FormStorage;
import app.util.SessionManager;
import formserver.FormServer;
import listeners.FormActionListener;
import listeners.FormEventListener;
import listeners.FormStateListener;
import listeners.SendFormCallback;
import listeners.SyncListener;
import senders.StateChangeSender;

/**
 * The server jobs through the tasks as the screens start them, against the stand-in form server:
 * each test signs in on the login screen first, which runs the full sync.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    private FormServer server;
    private LoginActivity screen;
    /**
     * The signed-in app's database, shared by the helpers below and the tables the tasks write to.
     */
    private SQLiteDatabase db;
    /** The listener methods the tasks called, with their first argument. */
    private final List<Object[]> calls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Started before the app so that the app's base URL can include the port the server
        // picked.
        server = FormServer.start(0, new java.io.File(FormServer.DEFAULT_STORE));
        screen = (LoginActivity) StartHost.startLauncher(
                StartHost.startApplication("http://127.0.0.1:" + server.getPort() + "/"));
        // Signing in runs the full sync, so every test starts with the server's templates and
        // forms already stored locally.
        StartHost.signIn(screen, "DEMO", "ana", "secret");
        db = BaseActivity.getInstance().getDatabase();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void signInSyncFetchesTemplatesDraftsFinishedAndPendingSignatureForms() {
        assertNotNull(TemplateTable.getTemplateById(db, 1));
        assertNotNull(TemplateTable.getTemplateById(db, 2));
        // Draft 500 is on retired template 3, which the dated list leaves out: the sync fetches
        // the template by id and the drafts again, so the draft is stored.
        assertNotNull(TemplateTable.getTemplateById(db, 3));
        // Drafts and forms awaiting signature are stored in FormTable with the server's states 7
        // and 9, while finished form 502 goes to FinishedFormTable.
        assertEquals(7, FormTable.getForm(db, "500").getState());
        assertEquals(9, FormTable.getForm(db, "501").getState());
        assertEquals("Delivery done", FinishedFormTable.findForm(db, "502").getName());
        // Each list's date moves on to its newest item: the next sync asks only for what changed.
        SessionManager session = BaseApplication.formEngine;
        assertEquals("2026-02-20T09:00:00", DateUtils.format(session.getTemplatesLastModified()));
        assertEquals("2026-03-04T08:00:00", DateUtils.format(session.getDraftsLastModified()));
        assertEquals("2026-03-03T08:00:00", DateUtils.format(session.getFormsLastModified()));
        assertEquals("2026-03-02T08:00:00", DateUtils.format(session.getRefreshedFormsLastModified()));
    }

    @Test
    public void sendFormThenItsFiles() throws Exception {
        // Recreates what the form screen leaves behind: a saved draft on template 1, one photo row
        // with its file on disk, and a queued change to state 5.
        Form form = draft(1, "cliente", "Acme Ltd");
        photo(form);
        StateChange change = queue(form);
        new StateChangeSender(screen).sendChange(change, listener(FormStateListener.class), screen);
        // The server answers with its own id for the new form, which stays at state 5 until its
        // files arrive.
        String serverId = ((FormDetailResponse) answer("onFormSent")).getFormId();
        assertEquals("5", onServer(serverId, "estado"));
        assertEquals("Acme Ltd", onServer(serverId, "valores"));

        // As the form screen does once the form is sent: its files move to the server's id.
        PhotoTable.updateFormId(db, form.getId(), serverId);
        // Deleted under the local id before being saved under the server id, so FormTable keeps a
        // single copy of the form.
        FormTable.deleteForm(db, form);
        form.setId(serverId);
        FormTable.saveForm(db, form);
        new SendFormFilesTask(screen, listener(FormEventListener.class), screen).execute(form);
        // After the last file the server moves the form to the queued end state 1 and stores the
        // file as Base64 of its bytes. The local photo rows are removed.
        answer("onFilesSent");
        assertEquals("1", onServer(serverId, "estado"));
        assertEquals(Base64.getEncoder().encodeToString("jpeg".getBytes()), attachment(serverId, "p1.jpg"));
        assertTrue(PhotoTable.getFilesByFormId(db, serverId).isEmpty());
        // Sent and finished: the local copy goes.
        assertNull(FormTable.getForm(db, serverId));

        // A file the server refuses (its form is unknown there) fails the job and stays for later.
        Form unknown = draft(1, "cliente", "Acme Ltd");
        File refused = photo(unknown);
        // Marked ready and saved again before sending; the server knows no form with this local
        // id.
        refused.setIsReady(true);
        PhotoTable.saveFile(db, refused);
        new SendFormFilesTask(screen, listener(FormEventListener.class), screen).execute(unknown);
        answer("onFilesSendFailed");
        assertEquals(1, PhotoTable.getFilesByFormId(db, unknown.getId()).size());
    }

    @Test
    public void formWithSpecialActionsIsSentAtOnceOrRejected() throws Exception {
        Form form = draft(2, "codigoCliente", "C1");
        // Sends the draft with target state 1 in one call, without saving a StateChange first; on
        // success the server stores its values.
        new StateChangeSender(screen).sendWithSpecialActions(new StateChange(form, 1, true), 1, listener(FormStateListener.class), screen);
        String serverId = ((FormDetailResponse) answer("onSpecialActionsSent")).getFormId();
        assertEquals("1", onServer(serverId, "estado"));
        assertEquals("C1", onServer(serverId, "valores"));

        // A required field left empty: the server rejects the form and says why.
        Form incomplete = draft(1, "cantidad", "3");
        new StateChangeSender(screen).sendWithSpecialActions(new StateChange(incomplete, 1, true), 1, listener(FormStateListener.class), screen);
        // The rejection reaches the listener as the server's message string, which names the
        // required field of template 1 that was left out.
        assertEquals("Field cliente is required", answer("onSpecialActionsRejected"));
    }

    @Test
    public void signingChangesTheStateOnTheServerAndCancellingOnAnUnknownFormFails() throws Exception {
        // Form 501 comes from the sign-in sync and moves to state 1 on the server. The listener
        // gets onFormDeleted with a TextResponse carrying the form id.
        new StateChangeSender(screen).send(new StateChange(FormTable.getForm(db, "501"), 1, true), listener(FormActionListener.class), screen);
        assertEquals("501", ((TextResponse) answer("onFormDeleted")).getMessage());
        assertEquals("1", onServer("501", "estado"));

        // The server's error code reaches the failure method with its message.
        Form unknown = draft(1, "cliente", "Acme Ltd");
        // This form exists only locally, so the server refuses the cancel and the failure carries
        // an error message naming its id.
        new StateChangeSender(screen).cancelSign(new StateChange(unknown, 1, true), listener(FormEventListener.class), screen);
        assertEquals("Unknown form " + unknown.getId(), ((TextResponse) answer("onCancelSignFailed")).getErrorMessage());
    }

    @Test
    public void specialActionFillsTheFieldTheServerComputedOrFails() throws Exception {
        // For code C2 the server fills nombreCliente and returns it among the FormResult's field
        // values; for C9 it returns an error message instead.
        new StateChangeSender(screen).sendSpecialAction(draft(2, "codigoCliente", "C2"), "buscar", listener(SendFormCallback.class), screen);
        assertEquals("Globex Inc", ((FormResult) answer("onFormUpdated")).getFieldValues().get("nombreCliente").getGenericTypeValue());

        new StateChangeSender(screen).sendSpecialAction(draft(2, "codigoCliente", "C9"), "buscar", listener(SendFormCallback.class), screen);
        assertEquals("Unknown customer C9", ((FormResult) answer("onSpecialActionError")).getErrorMessage());
    }

    @Test
    public void formSentOfflineIsQueuedAndGoesOutWithItsFileAndASignatureOnTheNextSync() throws Exception {
        // While offline, the send fails at once with code -700, and the queued change and photo
        // remain for the next sync.
        StartHost.setConnected(screen, false);
        Form form = draft(1, "cliente", "Offline Ltd");
        photo(form);
        StateChange change = queue(form);
        new StateChangeSender(screen).sendChange(change, listener(FormStateListener.class), screen);
        assertEquals(-700, ((FormDetailResponse) answer("onSendError")).getCode());
        // Signed while offline, as the synchronized-form screen queues it.
        Form toSign = FormTable.getForm(db, "501");
        // The change is saved before the form, which is stored with internal state 3 and state 1.
        StateChangeTable.saveChange(db, new StateChange(toSign, 1, true));
        toSign.setInternalState(3);
        toSign.setState(1);
        FormTable.saveForm(db, toSign);

        StartHost.setConnected(screen, true);
        // The sync, run after reconnecting, sends both queued changes and the photo before
        // reporting onSyncFinished.
        new SyncTask(screen, screen, listener(SyncListener.class), true).execute();
        answer("onSyncFinished");
        // The offline draft never received a server id locally, so it is found on the server by
        // its name, New plus its value.
        String serverId = onServer("New Offline Ltd", "id");
        assertEquals("1", onServer(serverId, "estado"));
        assertNotNull(attachment(serverId, "p1.jpg"));
        assertEquals("1", onServer("501", "estado"));
        // Nothing is left pending afterwards: 501 is gone locally, the change queue is empty and
        // the sent form's files are removed.
        assertNull(FormTable.getForm(db, "501"));
        assertTrue(StateChangeTable.getChanges(db).isEmpty());
        assertNull(StateChangeTable.findPendingChange(db, new ArrayList<>()));
        assertTrue(PhotoTable.getFilesByFormId(db, serverId).isEmpty());
    }

    /**
     * Builds an unsent form on the template, named New plus the value, holding that one field, and
     * saves it.
     */
    private Form draft(long templateId, String field, String value) {
        Form form = new Form(templateId, "New " + value, false);
        form.getValues().put(field, new Value<>(value));
        FormTable.saveForm(db, form);
        return form;
    }

    /**
     * Writes the bytes of jpeg to the company file path and records a foto row for it; the server
     * later receives these bytes Base64-encoded.
     */
    private File photo(Form form) throws Exception {
        File file = new File(form.getId(), "foto", "p1.jpg");
        Files.write(Paths.get(FormStorage.Companion.getCompanyFilePath("p1.jpg")), "jpeg".getBytes());
        PhotoTable.saveFile(db, file);
        return file;
    }

    /**
     * Queues the send as the form screen does before it calls the server: a form with files goes
     * to state 5, and its last file takes it to 1.
     */
    private StateChange queue(Form form) {
        // The change targets 5, setSendData puts the form itself in 5, and updateEndState gives
        // its photos the end state 1.
        StateChange change = new StateChange(form, 5, true);
        StateChangeTable.saveChange(db, change);
        form.setSendData(db, 5);
        PhotoTable.updateEndState(db, form.getId(), 1);
        return change;
    }

    /** A listener that records each call (the tasks answer on the main thread). */
    @SuppressWarnings("unchecked")
    private <T> T listener(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // Object methods such as equals, hashCode and toString run on the test instance and
            // are not recorded, so they never show up as task answers.
            if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
            // Only the first argument is kept; a call with no arguments records null.
            calls.add(new Object[]{method.getName(), args == null ? null : args[0]});
            return null;
        });
    }

    /** Waits for the task's answer and returns its first argument; fails when another method was called. */
    private Object answer(String method) throws InterruptedException {
        // Waits until any call is recorded, then takes the oldest, so answers are consumed in
        // order.
        StartHost.waitFor(() -> calls.isEmpty() ? null : true);
        Object[] call = calls.remove(0);
        assertEquals(method, call[0]);
        return call[1];
    }

    /** The first element of that name in a form (by id or name) of the server's store. */
    private String onServer(String form, String element) throws Exception {
        // form may be a server id or a form name, as the offline test's lookup by name shows.
        return StartHost.onServer(server, form, element);
    }

    private String attachment(String formId, String fileName) {
        // Reads the server's private attachments field by reflection: form id, then file name,
        // then the Base64 content it stored.
        Map<String, Map<String, String>> files = ReflectionHelpers.getField(server, "attachments");
        return files.get(formId).get(fileName);
    }
}
