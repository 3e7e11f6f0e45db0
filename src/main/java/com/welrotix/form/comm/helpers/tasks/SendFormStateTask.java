package com.welrotix.form.comm.helpers.tasks;

import android.content.Context;
import android.os.AsyncTask;

import app.form.request.ChangeFormStateRequest;
import app.response.TextResponse;

import com.welrotix.form.R;
import com.welrotix.form.model.StateChange;

import listeners.FormActionListener;

import dialogs.Dialogable;

/**
 * Sends one form state change and routes the outcome to the listener on the UI thread.
 */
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
            progressView.showProgress(title);
        }
    }

    @Override
    protected TextResponse doInBackground(StateChange... changes) {
        if (changes == null || changes.length != 1) {
            // Anything but exactly one change yields code -400, which reaches onError.
            return new TextResponse(-400);
        }
        stateChange = changes[0];
        ChangeFormStateRequest changeFormState = new ChangeFormStateRequest(context);
        TextResponse response = changeFormState.execute(stateChange);
        response.setMessage(stateChange.getFormId());
        // The code is replaced by the change's end state, and the message by the form id. So
        // onPostExecute branches on the end state: 0 goes to onSuccess, -700 to onSessionExpired
        // and anything else to onError.
        response.setCode(stateChange.getEndState());
        return response;
    }

    @Override
    protected void onPostExecute(TextResponse response) {
        if(progressView != null && showProgress) {
            progressView.hideProgress();
        }
        switch (response.getCode()) {
            case 0:
                /* Form state change success */
                callback.onSuccess(response);
                break;
            case -700:
                /* Session expired */
                callback.onSessionExpired(response);
                break;
            default:
                callback.onError(response.getErrorMessage());
        }
    }

}
