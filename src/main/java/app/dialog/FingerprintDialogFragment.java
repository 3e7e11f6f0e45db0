/*
 * Runs a fingerprint check inside a dialog hosted by LoginActivity. onCreateDialog creates the
 * authenticator, finds the views, applies the tint and wires the buttons, and setupListeners
 * starts reading right away. The authenticator reports back through onStatus. Status 3 closes the
 * dialog and asks the activity to retry the last login, status 1 is ignored, and the other
 * statuses switch the view to the error panel with a retry button. Retry restarts reading, while
 * the cancel button and onDestroy both cancel the authenticator.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;

import com.welrotix.form.R;
import com.welrotix.form.ui.activities.LoginActivity;
import com.welrotix.form.ui.helpers.BaseApplication;

import app.fingerprint.FingerprintAuthCallback;
import app.fingerprint.FingerprintAuthenticator;

public class FingerprintDialogFragment extends DialogFragment
		implements FingerprintAuthCallback.AuthListener {

	//-----
	// Dependencies
	//--
	private LoginActivity activity;
	LayoutInflater inflater;
	private View dialogView;

	//-----
	// Binding
	//--
	private AppCompatTextView headerLabel;

	private RelativeLayout fingerprintContainer;
	private AppCompatImageView fingerprintIcon;

	private RelativeLayout errorContainer;
	private AppCompatImageView errorIcon;
	private AppCompatTextView statusErrorLabel;

	private AppCompatButton cancelButton;
	private AppCompatButton retryButton;

	/**
	 * Created before setupListeners runs, since startListening and stopListening call it directly.
	 */
	private FingerprintAuthenticator authenticator;

	//-----
	// Properties
	//--
	private final int timeoutMillis = 5000;
	private int tintColor = BaseApplication.formEngine.getCompanyColor();
	private long startTime = 0;

	//----
	// Logic
	//-----
	private void createAuthenticator() {
		// Built with the login activity as its context, so it exists before any view is shown.
		this.authenticator = new FingerprintAuthenticator(this.activity);

	}

	/**
	 * Ends by starting authentication, so reading begins while the dialog is still being built,
	 * before it is displayed.
	 */
	private void setupListeners() {
		this.cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				stopListening();
				dismiss();
			}
		});

		// Retry goes through startListening, which puts the panels back to the reading layout
		// before authenticating again.
		this.retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startListening();
			}
		});

		startListening();
	}

	/**
	 * Resets the view to the reading state every time, so a retry after an error hides the error
	 * panel and the retry button again.
	 */
	private void startListening() {
		this.fingerprintContainer.setVisibility(View.VISIBLE);
		this.errorContainer.setVisibility(View.GONE);
		this.retryButton.setVisibility(View.GONE);

		this.authenticator.startAuthentication(this);
	}

	private void stopListening() {
		this.authenticator.cancel();
	}


	@SuppressLint("RestrictedApi")
	private void applyTint() {
		// The error icon is always red, while the other views take the company color held in
		// tintColor.
		int red = ContextCompat.getColor(getContext(), R.color.red);

		// A single empty state set matches every state, so the buttons and header keep one color
		// in all states.
		ColorStateList colorStateList = new ColorStateList(
				new int[][] { new int[0] },
				new int[] { this.tintColor }
		);

		this.fingerprintIcon.setColorFilter(this.tintColor);
		this.errorIcon.setColorFilter(red);

		this.cancelButton.setSupportBackgroundTintList(colorStateList);
		this.retryButton.setSupportBackgroundTintList(colorStateList);
		// The header gets a background tint rather than a text color, so only its background
		// drawable is recolored.
		ViewCompat.setBackgroundTintList(this.headerLabel, colorStateList);
	}

	private Dialog buildDialog() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

		alertDialog.setView(dialogView);
		return alertDialog.create();
	}

	private void findViews() {
		this.headerLabel = dialogView.findViewById(R.id.lbl_header);

		this.fingerprintContainer = dialogView.findViewById(R.id.fingerprint_container);
		this.fingerprintIcon = dialogView.findViewById(R.id.fingerprint_icon);

		this.errorContainer = dialogView.findViewById(R.id.fingerprint_error_container);
		this.errorIcon = dialogView.findViewById(R.id.fingerprint_error_icon);

		this.statusErrorLabel = dialogView.findViewById(R.id.fingerprint_status_error);
		this.cancelButton = dialogView.findViewById(R.id.button_cancel);
		this.retryButton = dialogView.findViewById(R.id.button_retry);
	}

	//-----
	// FingerprintAuthCallback.AuthListener
	//-----

	@Override
	public void onStatus(int status) {
		// Dismisses before calling the activity, so the dialog is already closing when
		// retryLastLogin runs.
		if(status == 3) {
			dismiss();
			activity.retryLastLogin();
		}
		else {
			// Status 2 (a fingerprint not recognised) keeps the reader running and only changes the
			// text; other statuses stop it. Both paths then show the error panel and the retry button.
			if(status == 2) {
				//Actualiza el texto de error, el usuario puede volver a intentarlo
				this.statusErrorLabel.setText(getString(R.string.error_fingerprint_retry));
			}
			else {
				//Este estado no cambia la vista
				if(status == 1) {
					return;
				}
				//Cualquier otro estado cancela la lectura
				stopListening();
			}

			// Reached for status 2 and for every status other than 1 and 3, after the reader has
			// been stopped in the latter case.
			this.fingerprintContainer.setVisibility(View.GONE);
			this.errorContainer.setVisibility(View.VISIBLE);
			this.retryButton.setVisibility(View.VISIBLE);
		}
	}

	//-----
	// Overrides
	//--
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The cast requires a LoginActivity host, since onStatus later calls retryLastLogin on it.
		this.activity = (LoginActivity) getActivity();

		this.inflater = this.activity.getLayoutInflater();
		this.dialogView = this.inflater.inflate(R.layout.dialog_fingerprint, null);

		// Order matters: the authenticator and views must exist before applyTint and
		// setupListeners, which start reading and touch the views.
		createAuthenticator();
		findViews();
		applyTint();
		setupListeners();
		return buildDialog();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels the reader however the dialog closed, including paths that skip the cancel
		// button; after a cancel-button press this cancels a second time.
		stopListening();
	}
}
