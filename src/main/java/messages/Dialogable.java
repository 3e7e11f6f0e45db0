/*
 * Lets tasks show, update and close a progress dialog, and report results on a screen, without
 * knowing the screen's class.
 */
package messages;

import android.app.ProgressDialog;

/**
 * A screen that shows the progress and the outcome of server calls.
 */
public interface Dialogable {
    void showProgressDialog(String message);

    void hideProgressDialog();

    /** The progress dialog on show, whose bar and message a task may update. */
    ProgressDialog getProgressDialog();

    void showAlert(String title, String message);

    void showUntitledMessage(String message);
}
