/*
 * Receives the form result of a special action, whether it updated the form, hit a network error
 * or failed.
 */
package listeners;

import app.response.FormResult;

/**
 * The form screen's side of a special action (SendFormTask).
 */
public interface SendFormCallback {
    void onFormUpdated(FormResult formResult);

    void onSpecialActionsNetworkError(FormResult formResult);

    void onSpecialActionError(FormResult formResult);
}
