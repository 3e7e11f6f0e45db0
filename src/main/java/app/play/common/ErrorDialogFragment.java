/*
 * Wraps an existing Dialog in a DialogFragment, so the fragment manager shows it and keeps it
 * across its lifecycle, and passes cancel events to an optional listener. The dialog must be
 * supplied through newInstance, and onCreateDialog then returns it to the framework.
 */
package app.play.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

import com.google.android.gms.common.internal.Preconditions;

public class ErrorDialogFragment extends DialogFragment {
    private Dialog dialog = null;
    private DialogInterface.OnCancelListener cancelListener = null;
    private Dialog alertDialog = null;

    public static ErrorDialogFragment newInstance(Dialog dialog, DialogInterface.OnCancelListener cancelListener) {
        ErrorDialogFragment errorDialogFragment = new ErrorDialogFragment();
        Dialog checkedDialog = Preconditions.checkNotNull(dialog, "Cannot display null dialog");
        // Listeners already on the dialog are cleared because the fragment itself now gets cancel
        // and dismiss events. Cancellation reaches the caller through onCancel instead.
        checkedDialog.setOnCancelListener(null);
        checkedDialog.setOnDismissListener(null);
        errorDialogFragment.dialog = checkedDialog;
        if (cancelListener != null) {
            errorDialogFragment.cancelListener = cancelListener;
        }
        return errorDialogFragment;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        if (this.cancelListener != null) {
            this.cancelListener.onCancel(dialogInterface);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        Dialog dialog = this.dialog;
        // The field is set only by newInstance, so it is null after the fragment is recreated. The
        // fragment then stops showing as a dialog and returns a blank placeholder, built once and
        // reused, so the framework still gets a non-null Dialog.
        if (dialog == null) {
            this.setShowsDialog(false);
            if (this.alertDialog == null) {
                this.alertDialog = new AlertDialog.Builder(Preconditions.checkNotNull(this.getActivity())).create();
            }
            dialog = this.alertDialog;
        }
        return dialog;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }
}
