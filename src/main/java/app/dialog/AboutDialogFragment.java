/*
 * Shows an information dialog with version and update labels and two buttons, one that places a
 * phone call and one that emails a device-info file. onCreateDialog inflates the layout and then
 * runs findViews, tintButtons and bindContent in that order, because the last two use the view
 * fields that findViews fills. buildDialog then wraps the inflated view in an AlertDialog. The
 * email path copies a file from the company directory into the external cache, exposes the copy
 * through a FileProvider URI and opens a share chooser. Call and email failures are caught and
 * logged instead of being thrown to the caller.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.welrotix.form.R;
import com.welrotix.form.ui.activities.BaseActivity;
import com.welrotix.form.ui.helpers.BaseApplication;
import com.welrotix.utilities.FileUtils;
import com.welrotix.utilities.SystemUtils;

import java.io.File;

import app.util.FormStorage;

public class AboutDialogFragment extends DialogFragment {

	/**
	 * Host activity, set in onCreateDialog; buildDialog and the share builder in sendSupportEmail
	 * both rely on it being set first.
	 */
	BaseActivity activity;
	LayoutInflater inflater;
	private View dialogView;

	//-----
	// Placeholders
	//--
	private int themeColor = BaseApplication.formEngine.getCompanyColor();

	//-----
	// Binding
	//--
	private AppCompatTextView versionLabel;
	private AppCompatTextView dateLabel;

	private AppCompatButton callButton;
	private AppCompatButton emailButton;


	private void initPlaceholder() {

	}


	//-----
	// Logic
	//--
	private void findViews() {
		// Requires dialogView to be inflated already; each lookup returns null if the layout lacks
		// that id, and later steps would then throw.
		this.versionLabel = dialogView.findViewById(R.id.label_info_version);
		this.dateLabel = dialogView.findViewById(R.id.label_info_date);
		this.callButton = dialogView.findViewById(R.id.button_call);
		this.emailButton = dialogView.findViewById(R.id.button_email);
	}

	private void bindContent() {
		// The fixed strings are passed as format arguments to the string resources, so the label
		// wording comes from resources and only the values come from here.
		String version = getString(R.string.label_info_version, "2.6.14");
		String date = getString(R.string.label_info_update, "29 Agosto 2022");
		this.versionLabel.setText(version);
		this.dateLabel.setText(date);

		this.callButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				callNumber("900000000");
			}
		});

		this.emailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sendSupportEmail();
			}
		});
	}

	/**
	 * ACTION_CALL dials without a confirmation screen; a missing call permission surfaces as
	 * SecurityException and no matching handler as ActivityNotFoundException, and both end in a
	 * toast plus a warning log.
	 */
	private void callNumber(String number) {
		try {
			Intent callIntent = new Intent(Intent.ACTION_CALL);
			callIntent.setData(Uri.parse("tel:"+number));
			startActivity(callIntent);
		}
		catch (ActivityNotFoundException | SecurityException e){
			BaseActivity.showToast(getContext(), R.string.error_call);
			SystemUtils.Companion.w("Call Failed", e);
		}
	}

	/**
	 * Any exception in the sequence, such as a missing source file, a null external cache dir or a
	 * path the provider does not serve, is only logged, so the user sees no chooser and no
	 * message.
	 */
	private void sendSupportEmail() {
		String filename = FormStorage.deviceInfoFileName;
		File source = new File(FormStorage.Companion.getCompanyDir(), filename);
		File cacheFile = new File(getContext().getExternalCacheDir(), filename);

		try {
			//Copia el archivo al cache para luego compartirlo
			FileUtils.Companion.copyFile(source, cacheFile);

			//Obtiene la URI del file con el FileProvider
			Uri data = FileProvider.getUriForFile(getContext(),
					getContext().getPackageName() + ".fileprovider", cacheFile);

			//Construye el intent y lanza la accion
			ShareCompat.IntentBuilder.from(activity)
					.setType("message/rfc822")
					.addEmailTo("soporte@empresa.example")
					.setSubject(getString(R.string.label_email_subject))
					.addStream(data)
					.setChooserTitle(getString(R.string.label_send_email))
					.startChooser();
		}
		catch (Exception e) {
			SystemUtils.Companion.w("Error al enviar el correo a soporte", e);
		}
	}

	private void tintButtons() {
		// Uses the color resource, not the themeColor field, so the buttons follow the resource
		// value.
		int companyColor = ContextCompat.getColor(getContext(), R.color.company_color);

		// A single empty state set matches every state, so both buttons keep this color whether
		// pressed, disabled or focused.
		ColorStateList colorStateList = new ColorStateList(
				new int[][] { new int[0] },
				new int[] { companyColor }
		);

		this.callButton.setSupportBackgroundTintList(colorStateList);
		this.emailButton.setSupportBackgroundTintList(colorStateList);
	}

	private Dialog buildDialog() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

		alertDialog.setView(dialogView);
		return alertDialog.create();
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
		// The cast requires the host to be a BaseActivity; any other host throws
		// ClassCastException here.
		activity = (BaseActivity) getActivity();

		// Start Layout
		inflater = activity.getLayoutInflater();
		// Inflating with a null parent drops the root view's layout params; the AlertDialog
		// supplies the container once setView is called.
		dialogView = inflater.inflate(R.layout.dialog_about, null);

		// Initial Setup
		initPlaceholder();

		findViews();
		tintButtons();
		bindContent();

		return buildDialog();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
