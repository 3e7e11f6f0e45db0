/*
 * Shows one screen's dialogs on the context given at construction, keeping at most one progress
 * dialog and remembering the last message dialog. A progress dialog is shown by either
 * showProgressDialog overload, moved by updateProgress and closed by hideProgressDialog, and
 * showing a new one closes the old one first. Message and alert dialogs are shown with a plain OK
 * button, and snackbars are not tracked at all.
 */
package messages;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

/**
 * Shows a screen's progress dialogs, messages and snackbars.
 */
public class Dialogger {
    private final Context context;
    private ProgressDialog progressDialog;
    private Dialog dialog;

    public Dialogger(Context context) {
        this.context = context;
    }

    public void showProgressDialog(String message) {
        // Closing the current dialog first keeps only one on screen; otherwise the old one would
        // stay up with no reference left to dismiss it.
        hideProgressDialog();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(message);
        // It is not cancelable, so neither the back key nor a tap outside closes it, and only
        // hideProgressDialog does.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /** A dialog with a bar of steps, moved on by updateProgress (message first, as SyncTask passes it). */
    public void showProgressDialog(String message, String title, int steps) {
        hideProgressDialog();
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        // With steps set to 4, updateProgress(2, text) fills the bar halfway and shows 2/4.
        progressDialog.setMax(steps);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void updateProgress(int step, String message) {
        // Before any show, or after a hide, the field is null, so an update then does nothing.
        if (progressDialog != null) {
            progressDialog.setProgress(step);
            progressDialog.setMessage(message);
        }
    }

    public void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // The field is cleared even when the dialog was already gone, so getProgressDialog returns
        // null after any hide.
        progressDialog = null;
    }

    public ProgressDialog getProgressDialog() {
        return progressDialog;
    }

    /** The last message dialog shown. */
    public Dialog getDialog() {
        return dialog;
    }

    public void showMessage(String message) {
        // A null title gives a dialog without a title.
        showTitledMessage(null, message);
    }

    public void showTitledMessage(String title, String message) {
        // The OK button has no listener, so pressing it only closes the dialog, and the dialog is
        // kept in a field for getDialog.
        dialog = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public void showAlert(String title, String message) {
        dialog = new AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_alert).setTitle(title)
                .setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    public void showSnackbar(View view, boolean longDuration, String message) {
        // The boolean chooses between the long and the short snackbar length, and the view is
        // where the snackbar looks for a parent to attach to.
        Snackbar.make(view, message, longDuration ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT).show();
    }
}
