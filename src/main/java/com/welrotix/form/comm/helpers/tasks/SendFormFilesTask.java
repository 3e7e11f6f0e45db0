package com.welrotix.form.comm.helpers.tasks;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import app.repository.PhotoTable;

import com.welrotix.form.R;
import com.welrotix.form.db.DatabaseManager;
import com.welrotix.form.db.FormTable;
import com.welrotix.form.model.File;
import com.welrotix.form.model.Form;
import com.welrotix.utilities.FileUtils;

import senders.StateChangeSender;

import listeners.FormEventListener;

import messages.Dialogable;

import java.util.ArrayList;

/**
 * Uploads the ready photo and signature files of one form. The result is true on error.
 */
public class SendFormFilesTask extends AsyncTask<Form, Integer, Boolean> {

    private static final String TAG = SendFormFilesTask.class.getSimpleName();

    private Context context;
    private FormEventListener callback;
    private Dialogable progressView;
    private int fileCount = 0;

    private boolean showProgress;

    public SendFormFilesTask(Context context, FormEventListener callback, Dialogable progressView) {
        this.context = context;
        this.callback = callback;
        this.progressView = progressView;
        showProgress = true;
    }

    @Override
    protected void onPreExecute() {
        if (progressView != null && showProgress) {
            progressView.showProgressDialog(context.getString(R.string.comm_send_forms_files));
            // Shows a full bar until the first progress update sets the real file count.
            progressView.getProgressDialog().setMax(1);
            progressView.getProgressDialog().setProgress(1);
        }
    }

    @Override
    protected Boolean doInBackground(Form... form) {
        // Starts as true so a missing or extra argument is reported as an error.
        boolean isError = true;
        if (form == null || form.length != 1) {
            return isError;
        }
        Form rootForm = form[0];
        StateChangeSender stateChangeSender = new StateChangeSender(context);
        SQLiteDatabase database = DatabaseManager.getInstance().getDatabase();
        ArrayList<File> files = PhotoTable.getFilesByFormId(database, rootForm.getId());
        fileCount = files.size();
        // A form with no files finishes without error, and onFilesSent is called.
        isError = false;
        // The loop stops at the first failed upload. Files after it are not tried.
        for (int i = 0; i < fileCount && !isError; i++) {
            File file = files.get(i);
            publishProgress(i + 1);
            if (file.isReady()) {
                /* Enviar Archivo foto/firma */
                if(stateChangeSender.sendFile(file, progressView.getProgressDialog()).isSuccess()) {
                    StateChangeSender.keepOrDeleteSentFile(database, file);
                    // The form takes the last file's end state only when the last file is ready
                    // and its upload succeeds. A last file that is not ready leaves the form
                    // unchanged.
                    if (i == fileCount - 1) {
                        int newFormState = file.getEndState();
                        rootForm.setInternalState(4);
                        rootForm.setState(newFormState);
                        FormTable.saveForm(database, rootForm);
                    }
                } else {
                    isError = true;
                }
            }
        }
        return isError;
    }

    @Override
    protected void onProgressUpdate(Integer... currentFile) {
        if(progressView == null || !showProgress) { return; }
        int progress = currentFile[0];
        // fileCount is set before the first publishProgress, so the bar shows e.g. 2 of 5 while
        // the second file is sent.
        progressView.getProgressDialog().setMax(fileCount);
        progressView.getProgressDialog().setProgress(progress);
        String message = context.getString(R.string.comm_send_form_files, progress, fileCount);
        progressView.getProgressDialog().setMessage(message);
    }

    @Override
    protected void onPostExecute(Boolean isError) {
        if(progressView != null && showProgress) {
            progressView.hideProgressDialog();
        }
        if (!isError) {
            callback.onFilesSent();
        } else {
            callback.onFilesSendFailed(context.getString(R.string.comm_send_sign_err));
        }
    }
}
