/*
 * Receives how one stand-alone form state change ended, and cancelSign in StateChangeSender maps
 * these three outcomes onto the sign-cancel callbacks.
 */
package listeners;

import app.response.TextResponse;

/**
 * Told how a form's state change sent on its own (SendFormStateTask) ended.
 */
public interface FormActionListener {
    void onFormDeleted(TextResponse response);

    void onFormCancelled(TextResponse response);

    void onSyncError(String errorMsg);
}
