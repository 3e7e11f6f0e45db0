/*
 * Receives every outcome of sending a form, whether plain or with special actions. The detail
 * response comes back on the sent, error, network-error and special-action-success paths.
 * Failures, aborts and rejections carry only a message, and onSpecialActionsSent also receives a
 * state change and an end state.
 */
package listeners;

import com.welrotix.form.model.StateChange;

import app.response.FormDetailResponse;

/**
 * The form screen's side of sending a form (SendFormStateChangeTask) and of sending it with its
 * special actions (SendFormWithStateTask).
 */
public interface FormStateListener {
    void onFormSent(FormDetailResponse formDetailResponse);

    void onSendError(FormDetailResponse formDetailResponse);

    void onSendFailed(String message);

    void onSendAborted(String message);

    void onSpecialActionsSent(FormDetailResponse formDetailResponse, StateChange stateChange, int endState);

    void onSpecialActionSuccess(FormDetailResponse formDetailResponse);

    void onSendNetworkError(FormDetailResponse formDetailResponse);

    void onSpecialActionsRejected(String message);

    void onSpecialActionsFailed(String message);
}
