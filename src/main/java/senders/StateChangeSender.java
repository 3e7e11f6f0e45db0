/*
 * Gives the screens and the sync one entry point to the server. Each screen call builds a new task
 * from this sender's context, the listener and a progress view, then starts it with the arguments,
 * so its result comes back through the listener. Each sync call builds a request and returns that
 * request's response object to the caller. sendReadyFiles holds the shared upload loop: it reads a
 * form's files from the database, uploads the ready ones through sendFile, and updates both the
 * file rows and the form as it goes.
 */
package senders;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.welrotix.form.comm.helpers.tasks.LoginTask;
import com.welrotix.form.comm.helpers.tasks.SendFormStateChangeTask;
import com.welrotix.form.comm.helpers.tasks.SendFormStateTask;
import com.welrotix.form.comm.helpers.tasks.SendFormTask;
import com.welrotix.form.comm.helpers.tasks.SendFormWithStateTask;
import com.welrotix.form.db.DatabaseManager;
import com.welrotix.form.db.FormTable;
import com.welrotix.form.model.File;
import com.welrotix.form.model.Form;
import com.welrotix.form.model.LoginInfo;
import com.welrotix.form.model.StateChange;
import com.welrotix.utilities.FileUtils;

import java.util.ArrayList;
import java.util.function.BiConsumer;

import app.form.request.ChangeFormStateRequest;
import app.form.request.CreateForm;
import app.form.request.RecoverCompletedFormsRequest;
import app.form.request.RecoverDraftsRequest;
import app.form.request.RecoverPendingSignRequest;
import app.form.request.RecoverTemplatesByIdsRequest;
import app.form.request.RecoverTemplatesRequest;
import app.form.request.RecoverTemplatesWithDraftRequest;
import app.form.request.UploadAttachment;
import app.repository.PhotoTable;
import app.response.DraftFormsResponse;
import app.response.EmptyResponse;
import app.response.FormDetailResponse;
import app.response.FormListRefreshResponse;
import app.response.FormListResponse;
import app.response.TemplateListByDateResponse;
import app.response.TemplateListResponse;
import app.response.TextResponse;
import listeners.FormActionListener;
import listeners.FormEventListener;
import listeners.FormStateListener;
import listeners.LoginListener;
import listeners.SendFormCallback;
import messages.Dialogable;

/**
 * The server calls of the screens (each started as its task) and of the sync (each run at once
 * through its request).
 */
public class StateChangeSender {
    /**
     * Handed to every task and request built here.
     */
    private final Context context;

    public StateChangeSender(Context context) {
        this.context = context;
    }

    public void sendLoginRequest(LoginInfo loginInfo, LoginListener listener, Dialogable progressView) {
        // A new task is built on each call, so two sign-ins start two separate tasks.
        new LoginTask(context, listener, progressView).execute(loginInfo);
    }

    public void sendChange(StateChange stateChange, FormStateListener listener, Dialogable progressView) {
        new SendFormStateChangeTask(context, listener, progressView).execute(stateChange);
    }

    public void sendWithSpecialActions(StateChange stateChange, int endState, FormStateListener listener, Dialogable progressView) {
        // The state change and the end state go to the task as its two execute arguments, in that
        // order.
        new SendFormWithStateTask(context, listener, progressView).execute(stateChange, endState);
    }

    public void send(StateChange stateChange, FormActionListener listener, Dialogable progressView) {
        // Reports through FormActionListener, unlike sendChange, which reports the plain send
        // through FormStateListener.
        new SendFormStateTask(context, listener, progressView).execute(stateChange);
    }

    /** Sends the state change that cancels a signature and tells the form screen how it went. */
    public void cancelSign(StateChange stateChange, final FormEventListener listener, Dialogable progressView) {
        // Adapts the three FormActionListener outcomes: a deleted form counts as a successful
        // cancel, while a cancelled form or a sync error counts as a failed one.
        send(stateChange, new FormActionListener() {
            @Override
            public void onFormDeleted(TextResponse response) {
                listener.onCancelSignSuccess(response);
            }

            @Override
            public void onFormCancelled(TextResponse response) {
                listener.onCancelSignFailed(response);
            }

            @Override
            public void onSyncError(String errorMsg) {
                // A sync error brings only text, so a response is built with -1 and that text, and
                // every failure then reaches the screen through the same TextResponse callback.
                TextResponse response = new TextResponse(-1);
                response.setErrorMessage(errorMsg);
                listener.onCancelSignFailed(response);
            }
        }, progressView);
    }

    public void sendSpecialAction(Form form, String fieldName, SendFormCallback callback, Dialogable progressView) {
        // The form and the field name travel to the task as its two execute arguments.
        new SendFormTask(context, callback, progressView).execute(form, fieldName);
    }

    public FormDetailResponse sendFormChange(StateChange stateChange) {
        // Runs the request on the caller's thread and returns its response, with no listener or
        // dialog; every method below that returns a response works the same way.
        return new CreateForm(context).createForm(stateChange);
    }

    public TextResponse applyStateChange(StateChange stateChange) {
        return new ChangeFormStateRequest(context).execute(stateChange);
    }

    public EmptyResponse sendFile(File file, ProgressDialog progressDialog) {
        // The dialog is passed on as given, and refreshStoredForm gives null.
        return new UploadAttachment(context).uploadWithDialog(file, progressDialog);
    }

    /**
     * Sends a stored form's ready files, as the files task does: a sign-pending form keeps its
     * files, the others are deleted once sent, and the last one gives the form its end state. It
     * stops at the first failure.
     */
    public void refreshStoredForm(Form form) {
        // Passes no dialog and an onFile that ignores its numbers, so nothing is shown while the
        // files go up, and the error flag is dropped.
        sendReadyFiles(form, null, (number, count) -> { });
    }

    /**
     * The files loop of refreshStoredForm and SendFormFilesTask; onFile is told each file's number
     * and the file count before the file is tried. Returns true on error.
     */
    public boolean sendReadyFiles(Form form, ProgressDialog progressDialog, BiConsumer<Integer, Integer> onFile) {
        // The file list is read once, before the loop, so rows saved or deleted during the loop do
        // not change it.
        SQLiteDatabase database = DatabaseManager.getInstance().getDatabase();
        ArrayList<File> files = PhotoTable.getFilesByFormId(database, form.getId());
        int fileCount = files.size();
        // The loop stops at the first failed upload. Files after it are not tried.
        for (int i = 0; i < fileCount; i++) {
            File file = files.get(i);
            // This call comes before the ready check, so skipped files are counted too: with three
            // files where only the second is not ready, onFile sees 1/3, 2/3 and 3/3, yet only
            // files 1 and 3 are uploaded.
            onFile.accept(i + 1, fileCount);
            if (!file.isReady()) continue;
            /* Enviar Archivo foto/firma */
            if (!sendFile(file, progressDialog).isSuccess()) return true;
            // A row is updated or removed only after a successful upload, so a file that fails
            // stays ready for the next try.
            keepOrDeleteSentFile(database, file);
            // The form takes the last file's end state only when the last file is ready and its
            // upload succeeds. A last file that is not ready leaves the form unchanged.
            if (i == fileCount - 1) {
                // For example, with two ready files whose last one has end state S, the form is
                // marked SENDED once both upload, takes state S and is saved.
                form.setInternalState(Form.SENDED);
                form.setState(file.getEndState());
                FormTable.saveForm(database, form);
            }
        }
        // A form with no files finishes without error.
        return false;
    }

    /** A sent file of a sign-pending form is kept, no longer ready; the others are removed. */
    public static void keepOrDeleteSentFile(SQLiteDatabase database, File file) {
        // Marking the file not ready makes the loop skip it on later runs, while its row stays for
        // the pending signature.
        if (file.getEndState() == Form.SERVER_PENDING_TO_SIGN) {
            file.setIsReady(false);
            PhotoTable.saveFile(database, file);
        } else {
            // The row is removed first, then the file on disk at its path.
            PhotoTable.deleteByFile(database, file);
            FileUtils.Companion.deleteFile(file.getFilePath());
        }
    }

    public DraftFormsResponse fetchDraftForms() {
        return new RecoverDraftsRequest(context).execute();
    }

    public TemplateListResponse fetchTemplatesByIds(ArrayList<Long> templateIds) {
        return new RecoverTemplatesByIdsRequest(context).executeForIds(templateIds);
    }

    public TemplateListResponse fetchTemplates() {
        // Uses the same request class as fetchTemplatesByIds, but calls its execute without ids.
        return new RecoverTemplatesByIdsRequest(context).execute();
    }

    public FormListResponse fetchForms() {
        return new RecoverCompletedFormsRequest(context).execute();
    }

    public FormListRefreshResponse refreshForms() {
        // Fills the refresh response from the pending-sign request.
        return new RecoverPendingSignRequest(context).execute();
    }

    public TemplateListByDateResponse fetchTemplatesByDate() {
        return new RecoverTemplatesRequest(context).execute();
    }

    public TemplateListByDateResponse fetchDraftTemplates() {
        return new RecoverTemplatesWithDraftRequest(context).execute();
    }
}
