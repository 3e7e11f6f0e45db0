/*
 * Receives the outcome of sending a form's files and of cancelling its signature; for a cancel,
 * cancelSign reports a deleted form as success and every other result as failure.
 */
package listeners;

import app.response.TextResponse;

/**
 * The form screen's side of sending a form's files (SendFormFilesTask) and of cancelling its
 * signature.
 */
public interface FormEventListener {
    void onFilesSent();

    void onFilesSendFailed(String message);

    void onCancelSignSuccess(TextResponse textResponse);

    void onCancelSignFailed(TextResponse textResponse);
}
