/*
 * Runs a full data sync in the background. Eight fixed steps push pending local state changes and
 * files and apply stored changes, then pull templates, drafts, finished forms and sign-pending
 * forms into the local SQLite tables. Each step builds its own StateChangeSender and writes
 * through the table helpers, using the database taken from BaseActivity in the constructor.
 * Progress is published as a step index that onProgressUpdate turns into a dialog title. After the
 * last step TemplateTable.upgrade runs, then onPostExecute clears
 * BaseApplication.pushFormIdsToClose and calls onSyncFinished.
 */
package com.welrotix.form.comm.helpers.tasks;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import app.repository.PhotoTable;
import app.repository.StateChangeTable;
import app.repository.TemplateTable;
import app.response.DraftFormsResponse;
import app.response.FormDetailResponse;
import app.response.FormListRefreshResponse;
import app.response.FormListResponse;
import app.response.TemplateListByDateResponse;
import app.response.TemplateListResponse;
import app.util.FormLauncher;

import com.welrotix.form.R;
import com.welrotix.form.db.FinishedFormTable;
import com.welrotix.form.db.FormTable;
import com.welrotix.form.model.File;
import com.welrotix.form.model.Form;
import com.welrotix.form.model.StateChange;
import com.welrotix.form.model.Template;
import com.welrotix.form.ui.activities.BaseActivity;
import com.welrotix.form.ui.helpers.BaseApplication;
import com.welrotix.utilities.SystemUtils;

import senders.StateChangeSender;

import listeners.SyncListener;

import messages.Dialogable;
import messages.Dialogger;

import java.util.ArrayList;
import java.util.Date;

public class SyncTask extends AsyncTask<Void, Integer, Void> {

    private static final String TAG = SyncTask.class.getSimpleName();

    private Context context;
    private Dialogger progressView;
    private SyncListener callback;
    private SQLiteDatabase database;

    /**
     * Filter for the pending changes picked in sendStateChanges. It is empty by default, and
     * setFormIds must be called before execute for this run to use it.
     */
    private ArrayList<String> formIds = new ArrayList<>();

    /**
     * Step numbers for runStep in run order; 6 is not listed, and 7 covers two fetches.
     */
    private int[] steps = new int[]{0, 1, 2, 3, 4, 5, 7, 8};

    /**
     * Indexed by position in steps, not by step number: step 7 sits at index 6 and shows
     * comm_get_finished_forms, so both arrays must keep the same length and order.
     */
    private int[] stepTitles = new int[] {
            R.string.comm_send_forms,
            R.string.comm_send_forms_files,
            R.string.comm_send_forms_states,
            R.string.comm_get_templates,
            R.string.comm_get_drafts,
            R.string.comm_get_templates_drafts,
            R.string.comm_get_finished_forms,
            R.string.comm_get_sign_pending_forms
    };

    private boolean showProgress;

    public SyncTask(Context context, Dialogable progressView, SyncListener callback, boolean showProgress) {
        this(context, callback, showProgress);
    }

    /**
     * Order matters here: the session is synced and the database opened before getDatabase reads
     * it, all on the calling thread.
     */
    public SyncTask(Context context, SyncListener callback, boolean showProgress) {
        this.context = context;
        FormLauncher.syncSession(context);
        this.progressView = new Dialogger(context);
        this.callback = callback;
        this.showProgress = showProgress;
        BaseActivity.getInstance().initDatabase();
        this.database = BaseActivity.getInstance().getDatabase();
    }

    public void setFormIds(ArrayList<String> formIds) {
        this.formIds = formIds;
    }

    @Override
    protected void onPreExecute() {
        if (progressView != null) {
            String title = context.getString(R.string.comm);
            // The dialog's maximum is steps.length, 8, which matches the indexes 0 to 7 published
            // below.
            progressView.showProgressDialog("Sincronizando datos", title, steps.length);
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        for (int i = 0; i < steps.length; i++) {
            int step = steps[i];
            // Publishes the index before running the step, so the dialog names the step in
            // progress.
            publishProgress(i);
            runStep(step);
        }

        // Runs once after all steps, whatever each step's outcome.
        TemplateTable.upgrade(database);

        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... step) {
        if (progressView != null) {
            int phase = step[0];
            SystemUtils.Companion.log("fase: " + context.getString(stepTitles[phase]));
            progressView.updateProgress(phase, context.getString(stepTitles[phase]));
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        if (progressView != null) {
            progressView.hideProgressDialog();
        }
        // The pushed form ids to close are cleared after each sync.
        BaseApplication.pushFormIdsToClose.clear();
        callback.onSyncFinished();
    }

    /**
     * Numbers with no case, such as 6, do nothing.
     */
    private void runStep(int step) {
        switch (step) {
            case 0 :
                sendStateChanges();
                break;
            case 1 :
                refreshStoredForms();
                break;
            case 2 :
                applyStateChanges();
                break;
            case 3 :
                syncTemplates();
                break;
            case 4 :
                syncForms();
                break;
            case 5 :
                syncDraftTemplates();
                break;
            case 7 :
                syncFinishedForms();
                syncTemplateDrafts();
                break;
            case 8 :
                syncSignPendingForms();
                break;
        }
    }

    /**
     * Handles each form id that has rows in PhotoTable. A form still in FormTable is refreshed
     * through the sender; otherwise its photo rows are deleted.
     */
    private void refreshStoredForms() {
        StateChangeSender stateChangeSender = new StateChangeSender(context);
        String[] formIds = PhotoTable.getFormIds(database);
        for (String formId : formIds) {
            Form form = FormTable.getForm(database, formId);
            if (form != null) {
                stateChangeSender.refreshStoredForm(form);
            } else {
                PhotoTable.deleteByFormId(database, formId);
            }
        }
    }

    /**
     * Sends pending changes one at a time, fetching the next after each success, and stops at the
     * first failure or when findPendingChange returns null. The loop only advances because a
     * success deletes the change; a failed change stays for the next sync.
     */
    private void sendStateChanges() {
        StateChangeSender stateChangeSender = new StateChangeSender(context);
        StateChange stateChange = StateChangeTable.findPendingChange(database, formIds);
        boolean stateChangeListIsEmpty = false;
        if (stateChange == null) {
            stateChangeListIsEmpty = true;
        }
        while (!stateChangeListIsEmpty)  {
            FormDetailResponse response = stateChangeSender.sendFormChange(stateChange);
            if (response.isSuccess()) {
                String serverFormId = response.getFormId();
                String requestName = response.getRequestName();
                Form clientForm = FormTable.getForm(database, stateChange.getFormId());
                // The form is removed here and saved back only in the branch below; if that branch
                // is skipped, it stays out of FormTable.
                FormTable.deleteForm(database, clientForm);
                clientForm.setTransactionId(requestName);
                clientForm.setInternalState(Form.SENDED);
                clientForm.setState(stateChange.getEndState());
                StateChangeTable.deleteChange(database, stateChange);
                // Any further stored changes for this form are moved to the server id.
                StateChangeTable.updateId(database, clientForm.getId(), serverFormId);
                ArrayList<File> formFiles = PhotoTable.getFilesByFormId(database, clientForm.getId());
                // With files, a matching id marks the photos ready, while a new id moves them to
                // the server id without marking them. Without files, StateChangeTable.markReady is
                // called for the server id instead.
                if (formFiles.size() > 0) {
                    if (clientForm.getId().equals(serverFormId)) {
                        PhotoTable.markReady(database, clientForm.getId());
                    } else {
                        PhotoTable.updateFormId(database, clientForm.getId(), serverFormId);
                    }
                } else {
                    StateChangeTable.markReady(database, serverFormId);
                }
                // Internal state was just set to SENDED, so this holds only when the end state is
                // not SERVER_NORMAL. For example, an end state of SERVER_NORMAL leaves the form
                // deleted and unsaved.
                if (clientForm.getState() != Form.SERVER_NORMAL || clientForm.getInternalState() != Form.SENDED) {
                    clientForm.setId(serverFormId);
                    Template tem = TemplateTable.getTemplateById(database, clientForm.getTemplateId());
                    // The template decides the saved state: SERVER_PENDING_TO_SIGN when it has
                    // sign fields, SERVER_NORMAL when it has none.
                    if (tem.hasSignFields()) {
                        clientForm.setState(Form.SERVER_PENDING_TO_SIGN);
                    } else {
                        clientForm.setState(Form.SERVER_NORMAL);
                    }
                    clientForm.setInternalState(Form.PENDING);
                    FormTable.saveForm(database, clientForm);
                }
            } else {
                stateChangeListIsEmpty = true;
            }
            if (!stateChangeListIsEmpty) {
                stateChange = StateChangeTable.findPendingChange(database, formIds);
                if (stateChange == null) {
                    stateChangeListIsEmpty = true;
                }
            }
        }
    }

    /**
     * Applies every stored change through the sender. Each success deletes the change, and a
     * failed one is kept. For an end state of SERVER_NORMAL, the local form is also marked SENDED,
     * its files are deleted and the form is saved.
     */
    private void applyStateChanges() {
        StateChangeSender stateChangeSender = new StateChangeSender(context);
        ArrayList<StateChange> changes = StateChangeTable.getChanges(database);
        for (StateChange change : changes) {
            if (stateChangeSender.applyStateChange(change).isSuccess()) {
                StateChangeTable.deleteChange(database, change);
                if (change.getEndState() == Form.SERVER_NORMAL) {
                    Form form = FormTable.getForm(database, change.getFormId());
                    form.setState(change.getEndState());
                    form.setInternalState(Form.SENDED);
                    form.deleteFiles();
                    FormTable.saveForm(database, form);
                }
            }
        }
    }

    /**
     * Fetches draft forms. If the reply lists missing template ids, those templates are fetched
     * and saved on success, then drafts are fetched again whether or not that worked. Code -650 is
     * accepted like success, and the forms date moves only when FormTable.syncForms returns true.
     */
    private void syncForms() {
        StateChangeSender stateChangeSender = new StateChangeSender(context);
        DraftFormsResponse response = stateChangeSender.fetchDraftForms();
        ArrayList<Long> missingTemplates = response.getMissingTemplateIds();
        if (missingTemplates.size() > 0) {
            TemplateListResponse templatesResponse = stateChangeSender.fetchTemplatesByIds(missingTemplates);
            if (templatesResponse.isSuccess()) {
                ArrayList<Template> missingTemplatesArray = templatesResponse.getTemplates();
                TemplateTable.saveTemplates(database, missingTemplatesArray);
            }
            response = stateChangeSender.fetchDraftForms();
        }
        if (response.isSuccess() || response.getCode() == -650) {
            ArrayList<Form> forms = response.getForms();
            if (FormTable.syncForms(database, forms)) {
                Date lastModified = response.getLastModified();
                BaseApplication.formEngine.updateFormsDate(lastModified);
            }
        }
    }

    /**
     * The finished-forms date is recorded only when FinishedFormTable.saveForms returns true.
     */
    private void syncFinishedForms() {
        StateChangeSender stateChangeSender = new StateChangeSender(context);
        FormListResponse response = stateChangeSender.fetchForms();
        if (response.isSuccess()) {
            ArrayList<Form> forms = response.getForms();
            if (FinishedFormTable.saveForms(database, forms)) {
                Date lastModified = response.getLastModified();
                BaseApplication.formEngine.updateFormListDate(lastModified);
            }
        }
    }

    /**
     * Same pattern with refreshForms and FormTable.saveForms: the refresh date is updated only
     * when the save returns true.
     */
    private void syncSignPendingForms() {
        StateChangeSender stateChangeSender = new StateChangeSender(context);
        FormListRefreshResponse response = stateChangeSender.refreshForms();
        if (response.isSuccess()) {
            ArrayList<Form> forms = response.getForms();
            if (FormTable.saveForms(database, forms)) {
                Date lastModified = response.getLastModified();
                BaseApplication.formEngine.updateFormRefreshDate(lastModified);
            }
        }
    }

    /**
     * The templates date is recorded only when TemplateTable.saveTemplates returns true.
     */
    private void syncTemplates() {
        StateChangeSender stateChangeSender = new StateChangeSender(context);
        TemplateListByDateResponse response = stateChangeSender.fetchTemplatesByDate();
        if (response.isSuccess()) {
            ArrayList<Template> templates = response.getTemplates();
            if (TemplateTable.saveTemplates(database, templates)) {
                Date lastModified = response.getLastModified();
                BaseApplication.formEngine.updateTemplatesDate(lastModified);
            }
        }
    }

    /**
     * Saves the fetched templates without recording any date and ignores the save result.
     */
    private void syncTemplateDrafts() {
        StateChangeSender stateChangeSender = new StateChangeSender(context);
        TemplateListResponse response = stateChangeSender.fetchTemplates();
        if (response.isSuccess()) {
            ArrayList<Template> templates = response.getTemplates();
            TemplateTable.saveTemplates(database, templates);
        }
    }

    private void syncDraftTemplates() {
        StateChangeSender stateChangeSender = new StateChangeSender(context);
        TemplateListByDateResponse response = stateChangeSender.fetchDraftTemplates();
        if (response.isSuccess()) {
            ArrayList<Template> templates = response.getTemplates();
            // A success with a null list saves nothing and leaves the draft templates date
            // unchanged.
            if (templates != null) {
                templates = Template.processDraftTemplates(templates);
                TemplateTable.saveTemplates(database, templates);
                Date lastModified = response.getLastModified();
                BaseApplication.formEngine.updateDraftTemplatesDate(lastModified);
            }
        }
    }

}
