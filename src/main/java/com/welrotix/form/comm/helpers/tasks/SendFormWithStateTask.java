/*
 * Runs CreateForm.createFormWithEditMode with edit mode on for the given StateChange and routes
 * the response code to FormStateListener. The state change and end state are stored in fields
 * during doInBackground, so onPostExecute can return them on success.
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
 * Sends a form in edit mode together with its state change, and keeps its end state for the
 * listener.
 */
public class SendFormWithStateTask extends AsyncTask<Object, Void, FormDetailResponse> {

	private Context context;
	private FormStateListener callback;
	private Dialogable progressView;
	private StateChange stateChange;
	private int endState;

	private boolean showProgress;

	public SendFormWithStateTask(Context context, FormStateListener callback, Dialogable progressView) {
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
	protected FormDetailResponse doInBackground(Object... stateChanges) {
		// Expects exactly [StateChange, Integer endState]. Any other count returns -400.
		if (stateChanges == null || stateChanges.length != 2) {
			return new FormDetailResponse(-400);
		} else {
			stateChange = (StateChange) stateChanges[0];
			// The cast unboxes an Integer. Any other object type throws ClassCastException and
			// null throws NullPointerException, both on the background thread.
			endState = (int) stateChanges[1];
			CreateForm createForm = new CreateForm(context);
			FormDetailResponse response = createForm.createFormWithEditMode(stateChange, true);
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

		// Codes -500 and -501 pass the response message, while the default branch passes the error
		// message instead.
		switch(response.getCode()) {
			case 0 :
				callback.onSpecialActionsSent(response, stateChange, endState);
				break;
			case -700 :
				callback.onSendNetworkError(response);
				break;
			case -501 :
			case -500 :
				callback.onSpecialActionsRejected(response.getMessage());
				break;
			default:
				callback.onSpecialActionsFailed(response.getErrorMessage());
				break;
		}
	}
}
