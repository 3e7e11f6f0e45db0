/*
 * Checks login credentials off the UI thread with CheckUserRequest and routes the response code to
 * LoginListener, showing a progress dialog around the call when a Dialogable is given.
 */
package com.welrotix.form.comm.helpers.tasks;

import android.content.Context;
import android.os.AsyncTask;

import app.form.request.CheckUserRequest;
import app.response.LoginResponse;

import com.welrotix.form.R;
import com.welrotix.form.model.LoginInfo;

import listeners.LoginListener;

import messages.Dialogable;

public class LoginTask extends AsyncTask<LoginInfo, Void, LoginResponse> {

	private Context context;
	private LoginListener callback;
	private Dialogable progressView;
	private LoginInfo loginInfo;

	/**
	 * Set only in the constructor, to true, so the dialog shows whenever progressView is non-null.
	 */
	private boolean showProgress;


	public LoginTask(Context context, LoginListener callback, Dialogable progressView) {
		this.context = context;
		this.callback = callback;
		this.progressView = progressView;
		showProgress = true;
	}

	@Override
	protected void onPreExecute() {
		if (progressView != null && showProgress) {
			String title = context.getString(R.string.comm_login_user);
			progressView.showProgressDialog(title);
		}
	}

	@Override
	protected LoginResponse doInBackground(LoginInfo... loginInfos) {
		// Needs exactly one LoginInfo. Otherwise -400 matches no case below and ends in
		// showCommError, with loginInfo still null.
		if (loginInfos == null || loginInfos.length != 1) {
			return new LoginResponse(-400);
		} else {
			// Kept in a field so onPostExecute can hand it back to the listener.
			loginInfo = loginInfos[0];
			CheckUserRequest checkUser = new CheckUserRequest(context);
			return checkUser.execute(loginInfo);
		}
	}

	@Override
	protected void onPostExecute(LoginResponse response) {
		if(progressView != null && showProgress) {
			progressView.hideProgressDialog();
		}

		switch (response.getCode()) {
		    case 0:      // operacion exitosa
			    callback.onLoginSuccess(loginInfo, response.getUser(), response.getCompanyProperties());
			    break;
		    case -1:	// invalid credentials
			    /* Correo Electronico y/o contraseña incorrectos */
			    callback.showLoginError();
			    break;
		    // This code passes back only the login info, not the user or company data.
		    case -700:
			    callback.onLoginResult(loginInfo);
			    break;
		    default:
			    callback.showCommError(response.getErrorMessage());
		}
	}
}
