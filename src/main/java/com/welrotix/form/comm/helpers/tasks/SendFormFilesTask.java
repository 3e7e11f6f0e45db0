/*
 * Uploads the ready files of one form through StateChangeSender while showing file-by-file
 * progress. The sender reports (number, count) from the background thread; the lambda stores count
 * in fileCount and publishes number, and onProgressUpdate reads both to set the dialog. The
 * sender's boolean result is an error flag: false calls onFilesSent and true calls
 * onFilesSendFailed.
 */
package com.welrotix.form.comm.helpers.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.welrotix.form.R;
import com.welrotix.form.model.Form;

import senders.StateChangeSender;

import listeners.FormEventListener;

import messages.Dialogable;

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
            // Starts at 1 of 1, so the bar is full until the first file report replaces max and
            // progress.
            progressView.getProgressDialog().setMax(1);
            progressView.getProgressDialog().setProgress(1);
        }
    }

    @Override
    protected Boolean doInBackground(Form... form) {
        // A missing or extra Form returns true, which onPostExecute treats as a failure.
        boolean isError = true;
        if (form == null || form.length != 1) {
            return isError;
        }
        Form rootForm = form[0];
        return new StateChangeSender(context).sendReadyFiles(rootForm, progressView.getProgressDialog(),
                (number, count) -> {
                    // fileCount is written before publishProgress, so the update shown for this
                    // number uses this count.
                    fileCount = count;
                    publishProgress(number);
                });
    }

    @Override
    protected void onProgressUpdate(Integer... currentFile) {
        if(progressView == null || !showProgress) { return; }
        int progress = currentFile[0];
        // For file 2 of 5, max becomes 5, progress becomes 2 and the message is formatted with 2
        // and 5.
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
