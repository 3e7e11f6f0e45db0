/*
 * Sends a form's state change with ChangeFormStateRequest in the background and reports the
 * outcome to FormActionListener. A progress dialog is shown around the request when a Dialogable
 * is given.
 */
package com.welrotix.form.comm.helpers.tasks;

import android.content.Context;
import android.os.AsyncTask;

import app.form.request.ChangeFormStateRequest;
import app.response.TextResponse;

import com.welrotix.form.R;
import com.welrotix.form.model.StateChange;

import listeners.FormActionListener;

import messages.Dialogable;

public class SendFormStateTask extends AsyncTask<StateChange, Void, TextResponse> {

    private Context context;
    private FormActionListener callback;
    private Dialogable progressView;
    private StateChange stateChange;

    private boolean showProgress;

    public SendFormStateTask(Context context, FormActionListener callback, Dialogable progressView) {
        this.context = context;
        this.callback = callback;
        this.progressView = progressView;
        showProgress = true;
    }

    @Override
    protected void onPreExecute() {
        if (progressView != null && showProgress) {
            String title = context.getString(R.string.comm_send_forms_state);
            progressView.showProgressDialog(title);
        }
    }

    @Override
    protected TextResponse doInBackground(StateChange... changes) {
        // A wrong argument count skips the setMessage and setCode steps below, so its -400 code
        // ends in onSyncError.
        if (changes == null || changes.length != 1) {
            return new TextResponse(-400);
        }
        stateChange = changes[0];
        ChangeFormStateRequest changeFormState = new ChangeFormStateRequest(context);
        TextResponse response = changeFormState.execute(stateChange);
        response.setMessage(stateChange.getFormId());
        // The message becomes the form id and the code the result code: 0 goes to onFormDeleted,
        // -700 to onFormCancelled and anything else to onSyncError.
        response.setCode(response.getResultCode());
        return response;
    }

    @Override
    protected void onPostExecute(TextResponse response) {
        if(progressView != null && showProgress) {
            progressView.hideProgressDialog();
        }
        switch (response.getCode()) {
            case 0:
                /* Form state change success */
                callback.onFormDeleted(response);
                break;
            case -700:
                /* Session expired */
                callback.onFormCancelled(response);
                break;
            default:
                // Only the error message goes here, so the form id set as the message is not
                // passed on.
                callback.onSyncError(response.getErrorMessage());
        }
    }

}
