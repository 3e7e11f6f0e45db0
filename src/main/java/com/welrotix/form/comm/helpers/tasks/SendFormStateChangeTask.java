/*
 * Runs CreateForm.createForm for one StateChange in the background, between showing and hiding a
 * progress dialog, then picks the listener method from the response code.
 */
package com.welrotix.form.comm.helpers.tasks;

import android.content.Context;
import android.os.AsyncTask;

import app.form.request.CreateForm;
import app.response.FormDetailResponse;

import com.welrotix.form.R;
import com.welrotix.form.model.StateChange;

import listeners.FormStateListener;

import messages.Dialogable;

/**
 * Creates a form from one state change, without edit mode, and reports through
 * FormStateListener.
 */
public class SendFormStateChangeTask extends AsyncTask<StateChange, Void, FormDetailResponse> {

	private Context context;
	private FormStateListener callback;
	private Dialogable progressView;
	private StateChange stateChange;

	private boolean showProgress;

	public SendFormStateChangeTask(Context context, FormStateListener callback, Dialogable progressView) {
		this.context = context;
		this.callback = callback;
		this.progressView = progressView;
		showProgress = true;
	}

	@Override
	protected void onPreExecute() {
		if (progressView != null && showProgress) {
			String title = context.getString(R.string.comm_send_form);
			progressView.showProgressDialog(title);
		}
	}

	@Override
	protected FormDetailResponse doInBackground(StateChange... changes) {
		// Without exactly one StateChange, the -400 response skips createForm and reaches
		// onSendFailed with its error message.
		if (changes == null || changes.length != 1) {
			return new FormDetailResponse(-400);
		} else {
			stateChange = changes[0];
			CreateForm createForm = new CreateForm(context);
			FormDetailResponse response = createForm.createForm(stateChange);
			// The code becomes the result code, which onPostExecute branches on.
			response.setCode(response.getResultCode());
			return response;
		}
	}

	@Override
	protected void onPostExecute(FormDetailResponse response) {
		if(progressView != null && showProgress) {
			progressView.hideProgressDialog();
		}

		// Codes 0 and -700 both hand the whole response to the listener; every other code passes
		// only the error message.
		switch(response.getCode()) {
			case 0 :
				callback.onFormSent(response);
				break;
			case -700 :
				callback.onSendError(response);
				break;
			default:
				callback.onSendFailed(response.getErrorMessage());
				break;
		}
	}
}
