/*
 * Shows one stored form as a pager of sections, keeps its field values in memory, and saves,
 * deletes or sends it. startScreen loads the form and its template from the database by the id in
 * the intent extras, then builds the toolbar, the section pages and the page dots. Edits arrive
 * through onValueChanged and onAltValueChanged into the values and altValues maps, and each change
 * re-runs calculated fields and visibility conditions. Saving compacts repeated groups, escapes
 * strings, applies file changes and writes the form. Sending records state changes, reports back
 * through the StateChangeSender and upload callbacks, may open an external sign activity, and
 * always ends with a sync or a return to the list.
 */
package com.welrotix.form.ui.activities;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.databinding.DataBindingUtil;
import androidx.viewpager.widget.ViewPager;

import app.cursor.SectionPagerAdapter;
import app.form.section.SectionDetailFragment;
import app.repository.PhotoTable;
import app.repository.StateChangeTable;
import app.repository.TemplateTable;
import app.util.ExpressionEvaluator;
import app.util.ConnectionChecker;
import app.util.DateUtils;
import app.util.FormStorage;
import app.util.ImageUtils;
import app.util.RegexUtils;
import app.util.StringUtils;

import com.draribex.qmbform.CellEvent;
import com.draribex.qmbform.CellValueListener;
import com.draribex.qmbform.FormController;
import com.draribex.qmbform.descriptor.RowDescriptor;
import com.draribex.qmbform.view.CalculatedCellView;
import com.google.common.collect.ListMultimap;
import com.draribex.qmbform.descriptor.Value;
import com.welrotix.form.R;
import com.welrotix.form.comm.helpers.tasks.SendFormFilesTask;
import com.welrotix.form.comm.helpers.tasks.SyncTask;
import com.welrotix.form.db.FormTable;
import com.welrotix.form.model.Field;
import com.welrotix.form.model.FieldCondition;
import com.welrotix.form.model.FieldGroup;
import com.welrotix.form.model.File;
import com.welrotix.form.model.Form;
import com.welrotix.form.model.LoginInfo;
import com.welrotix.form.model.StateChange;
import com.welrotix.form.model.Template;
import com.welrotix.form.ui.helpers.BaseApplication;
import com.welrotix.utilities.FileUtils;
import com.welrotix.utilities.SystemUtils;
import com.welrotix.utilities.TextEscaper;

import databinding.ActivityFormDetailBinding;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import kotlin.text.MatchResult;

import listeners.FormEventListener;
import listeners.FormStateListener;
import listeners.SendFormCallback;
import listeners.SyncListener;

import app.response.FormDetailResponse;
import app.response.FormResult;
import app.response.TextResponse;

import senders.StateChangeSender;

public class FormDetailActivity extends BaseActivity implements CellValueListener, ViewPager.OnPageChangeListener, SyncListener, FormStateListener, FormEventListener, SendFormCallback {
    /**
     * Path of the parameters file written for the last sign request. It is deleted when request
     * code 1 returns or when launching fails. Being static, it is shared by every instance in the
     * process.
     */
    private static String signFilePath;
    public Form form;
    /**
     * Index of the page shown. onPageSelected sets it and setupDots resets it to 0; it picks which
     * dot gets the selected or big error drawable.
     */
    private int currentSection;
    /**
     * Set from the adapter in setupDots, and 0 until then. Every per-section loop (save, load,
     * validation, dots) runs to this bound.
     */
    private int sectionCount;
    private ImageView[] dots;
    /**
     * One flag per section, filled by checkValidSections and read by updateSectionDots; setupDots
     * sizes it to sectionCount.
     */
    private boolean[] sectionInvalid;
    private boolean allSectionsValid;
    private Drawable dotNormal, dotSelected, errorMarkBig, errorMarkSmall;
    private Template template;
    private SectionPagerAdapter sectionPagerAdapter;
    /**
     * Field values by field name. Rows of a repeated group use "name.index" keys, as built in
     * reorderRepetitions.
     */
    private HashMap<String, Value<?>> values;
    /**
     * Alternate text per field, stored by onAltValueChanged. Entries that are null or blank are
     * dropped before saving.
     */
    private HashMap<String, String> altValues;
    /**
     * Files already stored for the form, by field name. applyFileStates copies edited files into
     * this map once they are written.
     */
    private HashMap<String, File> committedFiles = new HashMap<>();
    /**
     * Files picked during this session, by field name. A null entry counts as no file in every
     * loop over this map.
     */
    private HashMap<String, File> editedFiles = new HashMap<>();
    /**
     * Maps a source field to the conditions its value triggers; applyConditions reads it on each
     * change.
     */
    private ListMultimap<String, FieldCondition> conditions;
    /**
     * Maps a field to the calculated fields whose expressions use it; updateCalculatedFields reads
     * it on each change.
     */
    private ListMultimap<String, Field> calculations;
    /**
     * Set in onActivityResult when the sign activity returns OK, and consumed once by onResume.
     */
    private boolean returningFromSign;
    private ActivityFormDetailBinding binding;
    /**
     * Counts delayed layout callbacks from scheduleSectionLayoutCheck. loadFormFromExtras resets
     * it to 0.
     */
    private int laidOutSections;

    public File getCommittedFile(String fieldName) {
        return committedFiles.get(fieldName);
    }

    public void putCommittedFile(String fieldName, File file) {
        committedFiles.put(fieldName, file);
    }

    public File getEditedFile(String fieldName) {
        return editedFiles.get(fieldName);
    }

    /**
     * Replaces any file already held for the field. Putting null makes hasAttachedFiles and the
     * file loops ignore the field.
     */
    public void putEditedFile(String fieldName, File file) {
        editedFiles.put(fieldName, file);
    }

    /**
     * Returns true when no field of the row has a value by Form.hasValue, which sees both values
     * and altValues. An empty row list returns true.
     */
    private boolean isGroupEmpty(ArrayList<Field> lineFields) {
        boolean groupEmpty = true;
        for (Field field : lineFields) {
            if (Form.hasValue(field, values, altValues)) {
                groupEmpty = false;
                break;
            }
        }
        return groupEmpty;
    }

    /**
     * Looks only at editedFiles. After a commit this also covers committed files, because
     * applyFileStates copies every edited file into committedFiles.
     */
    private boolean hasAttachedFiles() {
        boolean attachedFiles = false;
        for (File file : editedFiles.values()) {
            if (file != null) {
                attachedFiles = true;
                break;
            }
        }
        return attachedFiles;
    }

    /**
     * Removes only the alternate text; the values entry stays. Every section then redraws the
     * field, so the cleared text shows on whichever page holds it.
     */
    private void clearFieldValue(String fieldName) {
        altValues.remove(fieldName);
        for (SectionDetailFragment section : sectionPagerAdapter.getSections()) {
            section.refreshField(fieldName);
        }
    }

    /**
     * The local sectionCount is -1 when the template has no section list or an empty one. The
     * field of the same name is set later by setupDots from the adapter.
     */
    private void setupSections() {
        String formId = form.getId();
        int sectionCount;

        if (template == null || template.getSections() == null || template.getSections().size() == 0) {
            sectionCount = -1;
        } else {
            sectionCount = template.getSections().size();
        }

        if (sectionCount == -1) {
            // A form without sections cannot be shown, so the engine session is cleared and the
            // user goes back to the list without a refresh.
            BaseApplication.formEngine.clearSession();
            returnToList(false);
        } else {
            sectionPagerAdapter = new SectionPagerAdapter(getSupportFragmentManager(), formId, sectionCount);
            sectionPagerAdapter.populateSections();
            // A limit equal to the section count keeps every section fragment alive. That lets
            // getSections and getSection(i) reach all pages, not only the neighbours of the
            // current one.
            binding.viewPager.setOffscreenPageLimit(sectionCount);
            binding.viewPager.setAdapter(sectionPagerAdapter);
            // Page changes move currentSection and the dots, and switch paging on or off in
            // onPageScrollStateChanged.
            binding.viewPager.addOnPageChangeListener(this);
            setupDots();
        }
    }

    /**
     * With Wi-Fi or mobile data, runs a SyncTask limited to this form's id and passes this
     * activity as both listener arguments. Offline, it calls onSyncFinished directly, so the user
     * goes back to the list in both cases.
     */
    private void syncForm() {
        boolean hasConnection = ConnectionChecker.isWifiOrMobileConnected(context);
        if (hasConnection) {
            ArrayList<String> requiredFormIds = new ArrayList<>();
            requiredFormIds.add(form.getId());
            SyncTask task = new SyncTask(context, this, this, true);
            task.setFormIds(requiredFormIds);
            task.execute((Void) null);
        } else {
            onSyncFinished();
        }
    }

    /**
     * Moves the filled rows of a repeated group to the front and blanks the rest. Example: max 4
     * with rows [1, 3] filled copies row 1 to 0 and row 3 to 1, then sets rows 2 and 3 to null.
     * The list must be ascending, as getFilledRepetitions builds it. Then each new index is at
     * most its old index, and no source row is overwritten before it is read.
     */
    private void reorderRepetitions(FieldGroup group, ArrayList<Integer> filledRepetitions) {
        ArrayList<String> fieldNames = group.getFieldNames();

        int currentRepetition = 0;
        for (int i = 0; i < filledRepetitions.size(); i++) {
            int oldRepetition = filledRepetitions.get(i);
            // A row already at its new index is left as it is.
            if (currentRepetition != oldRepetition) {
                for (String fieldName : fieldNames) {
                    String oldKey = fieldName + "." + oldRepetition;
                    String newKey = fieldName + "." + currentRepetition;
                    values.put(newKey, values.get(oldKey));
                    altValues.put(newKey, altValues.get(oldKey));
                }
            }
            currentRepetition++;
        }

        int maxRepetitions = group.getMaxRepetitions();
        // Trailing rows get null instead of being removed. Later, encodeStringValues drops the
        // nulls from values and removeEmptyAltValues drops them from altValues.
        while (currentRepetition < maxRepetitions) {
            for (String fieldName : fieldNames) {
                String key = fieldName + "." + currentRepetition;
                values.put(key, null);
                altValues.put(key, null);
            }
            currentRepetition++;
        }

        SystemUtils.Companion.logDebug("Valores cambiados");
    }

    /**
     * Builds a new map with only non-null, non-empty texts and swaps the field to it. The map the
     * form held before is not changed.
     */
    private void removeEmptyAltValues() {
        HashMap<String, String> nonEmptyValues = new HashMap<>();

        for (String key : altValues.keySet()) {
            String value = altValues.get(key);
            if (value != null && !value.equals("")) {
                nonEmptyValues.put(key, value);
            }
        }
        altValues = nonEmptyValues;
    }

    /**
     * Rebuilds values without null entries. Change listeners are detached, so stored values no
     * longer call back into views. Each String value is replaced by a new Value holding the
     * TextEscaper result; other types keep the same object.
     */
    private void encodeStringValues() {
        HashMap<String, Value<?>> encodedValues = new HashMap<>();

        for (String key : values.keySet()) {
            Value<?> value = values.get(key);
            if (value != null) {
                if (value.getOnValueChangeListener() != null) {
                    value.setOnValueChangeListener(null);
                }
                if (value.getType() == String.class) {
                    String stringValue = (String) value.getValue();
                    stringValue = TextEscaper.Companion.escape(stringValue);
                    value = new Value<String>(stringValue);
                }
                encodedValues.put(key, value);
            }
        }
        values = encodedValues;
    }

    /**
     * Each section's controller refreshes the listed fields. An exception in one section is logged
     * and the loop goes on to the others. An empty list does nothing.
     */
    private void refreshDependentFields(ArrayList<String> dependents) {
        if (dependents.size() > 0) {
            for (SectionDetailFragment section : sectionPagerAdapter.getSections()) {
                FormController formController = section.getFormController();
                try {
                    formController.refreshFields(dependents);
                } catch (Exception e) {
                    SystemUtils.Companion.logStackTrace();
                }
            }
        }
    }

    /**
     * First compacts every repeated group in every section, then escapes strings, which also
     * removes the nulls left by compaction, then drops blank alternate texts. Groups with max
     * repetitions 0 are not touched.
     */
    private void prepareValuesForSave() {
        for (int i = 0; i < sectionCount; i++) {
            SectionDetailFragment section = sectionPagerAdapter.getSection(i);
            for (FieldGroup group : section.getFieldGroups()) {
                if (group.getMaxRepetitions() > 0) {
                    ArrayList<Integer> filledRepetitions = getFilledRepetitions(group);
                    reorderRepetitions(group, filledRepetitions);
                }
            }
        }
        encodeStringValues();
        removeEmptyAltValues();
    }

    /**
     * Reloads both maps from the form, for example after a server update. validateCells replays
     * each field so calculations and conditions run again, then the values and edition modes are
     * pushed into every section and the dots are redrawn.
     */
    private void loadValues() {
        values = form.getValues();
        altValues = form.getAltValues();
        validateCells();

        for (int i = 0; i < sectionCount; i++) {
            sectionPagerAdapter.fillSectionValues(i, values, form.getEditionModes());
        }

        updateSectionDots();
    }

    /**
     * Invalid and current gets the big error mark, invalid only gets the small one, current only
     * gets the selected dot, and the rest get the normal dot. Example: 3 sections, current 1,
     * invalid [true, false, false] gives small mark, selected, normal. With one section no dot
     * views exist, so the guard is needed.
     */
    private void updateSectionDots() {
        if (sectionCount > 1) {
            Drawable dotToDraw;
            for (int i = 0; i < sectionCount; i++) {
                dotToDraw = dotNormal;
                if (sectionInvalid[i]) {
                    if (i == currentSection) {
                        dotToDraw = errorMarkBig;
                    } else {
                        dotToDraw = errorMarkSmall;
                    }
                } else if (i == currentSection) {
                    dotToDraw = dotSelected;
                }
                dots[i].setImageDrawable(dotToDraw);
            }
        }
    }

    /**
     * Deletes every file in both maps through File.delete. Only the delete confirmation calls it.
     */
    private void deleteFiles() {
        for (File file : committedFiles.values()) {
            if (file != null) {
                file.delete();
            }
        }
        for (File file : editedFiles.values()) {
            if (file != null) {
                file.delete();
            }
        }
    }

    /**
     * Runs when leaving without a save. Storage files picked in this session but never committed
     * are removed, so the stored form keeps pointing at its committed files, which are then
     * written to PhotoTable again.
     */
    private void persistFiles() {
        // DISCARD EDITED FILES THAT WERE NOT COMMITTED
        for (File file : editedFiles.values()) {
            if (file != null) {
                String fieldName = file.getFieldName();
                String path = file.getFilePath();
                File oldFile = committedFiles.get(fieldName);
                // A file with the same path as the committed one for its field is that committed
                // file and must stay on storage.
                if (oldFile == null || !path.equals(oldFile.getFilePath())) {
                    FileUtils.Companion.deleteFile(path);
                }
            }
        }

        // SAVE FILES
        for (File file : committedFiles.values()) {
            if (file != null) {
                PhotoTable.saveFile(database, file);
            }
        }
    }

    /**
     * Saves before asking anything, then shows a dialog the user cannot cancel. finishAfter is
     * true from the back-press path, which returns to the list on accept; the save button passes
     * false and stays on the form.
     */
    private void saveForm(final boolean finishAfter) {
        saveFormState();
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppTheme_Dialog);
        String message = getString(R.string.save_form_ok);
        builder.setMessage(message)
                .setPositiveButton(R.string.button_accept, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (finishAfter) {
                            returnToList(false);
                        }
                    }
                })
                .setCancelable(false);
        builder.create();
        builder.show();
    }

    /**
     * Marks every edited file as not ready, then hands the prepared maps to the form. Callers
     * write the form to the database afterwards.
     */
    private void commitValues() {
        prepareValuesForSave();
        applyFileStates(false);
        form.setValues(values);
        form.setAltValues(altValues);
    }

    /**
     * Same steps as commitValues, but the caller chooses the ready flag given to the edited files.
     */
    private void commitValuesReady(boolean ready) {
        prepareValuesForSave();
        applyFileStates(ready);
        form.setValues(values);
        form.setAltValues(altValues);
    }

    /**
     * Picks the end state of the send. Example: a template with sign fields and a form with files
     * gives endState SERVER_FILE_PENDING and baseEndState SERVER_PENDING_TO_SIGN. The base state
     * goes to the photo rows as the state to reach after the upload. Without sign fields, the list
     * jump target and form id are set here.
     */
    private void prepareSend() {
        commitValuesReady(false);
        boolean hasInternalSign = template.hasSignFields();
        boolean hasBackoffice = template.hasSpecialActions();
        boolean hasFiles = hasAttachedFiles();
        int baseEndState;
        if (!hasInternalSign) {
            lastListState = template.getAppJump(1);
            lastFormId = form.getTransactionId();
            baseEndState = Form.SERVER_NORMAL;
        } else {
            baseEndState = Form.SERVER_PENDING_TO_SIGN;
        }
        int endState = (hasFiles) ? Form.SERVER_FILE_PENDING : baseEndState;

        boolean connectionOk = ConnectionChecker.isWifiOrMobileConnected(context);
        // With special actions, the send needs a connection and goes through
        // sendWithSpecialActions. Nothing is stored as a state change until onSpecialActionsSent.
        // Offline, only a message is shown.
        if (hasBackoffice) {
            if (!connectionOk) {
                showMessage(getString(R.string.error_no_connection));
            } else {
                StateChange stateChange = new StateChange(form, endState, true);
                new StateChangeSender(context).sendWithSpecialActions(stateChange, baseEndState, this, this);
            }
        } else {
            // Without special actions, the state change and the form are saved locally before any
            // network use, so both exist online or offline. Offline, the error dialog offers
            // signing or a sync instead.
            StateChange stateChange = new StateChange(form, endState, true);
            StateChangeTable.saveChange(database, stateChange);
            form.setSendData(database, endState);
            FormTable.saveForm(database, form);
            if (hasFiles) {
                PhotoTable.updateEndState(database, form.getId(), baseEndState);
            }
            if (connectionOk) {
                new StateChangeSender(context).sendChange(stateChange, this, this);
            } else {
                showSendErrorDialog();
            }
        }
    }

    /**
     * Builds a request for an external sign activity. The form is marked as sent to sign and saved
     * first. Login data, URL-encoded names and ids, the Base64 template name, the unique id and
     * the field data go into one query-style string, which is Base64-encoded and written to a
     * file. That file is shared with any attachments and the activity is started with request code
     * 1.
     */
    private void startSignFlow() {
        form.setSendToSign();
        FormTable.saveForm(database, form);
        // Read as four strings: field values, signatures, images, and file paths separated by ';'.
        String[] dataResults = form.generateSignData();
        boolean result = true;

        LoginInfo loginInfo = BaseApplication.formEngine.getLoginInfo();
        StringBuilder parameters = new StringBuilder();
        parameters.append("empresa=" + loginInfo.getLogin());
        parameters.append("&usuario=" + loginInfo.getUser());
        parameters.append("&password=" + loginInfo.getPassword());
        parameters.append("&operacion=" + "1");
        parameters.append("&titulo1=" + "");
        parameters.append("&titulo2=" + "");
        parameters.append("&maildestino=" + "");
        // Any exception while encoding, such as a null transaction or external id, aborts the
        // flow. The user gets the sign error and returns to the list with a refresh.
        try {
            parameters.append("&nombrefichero=" + URLEncoder.encode(form.getName() + ".pdf", "UTF-8"));
            parameters.append("&idTransaccion=" + URLEncoder.encode(form.getTransactionId(), "UTF-8"));
            parameters.append("&idexterno=" + URLEncoder.encode(form.getExternalId(), "UTF-8"));
        } catch (Exception e) {
            result = false;
        }
        if (!result) {
            showMessage(getString(R.string.comm_send_sign_err));
            returnToList(true);
            return;
        }
        parameters.append("&nombreplantilla=" + StringUtils.base64Encode(template.getName()));
        parameters.append("&idunico=" + form.getUniqueId());
        String fieldValues = dataResults[0];
        String fieldSigns = dataResults[1];
        String fieldImages = dataResults[2];
        String filePaths = dataResults[3];
        String[] files = null;
        // An empty path string means no attachments, and files stays null.
        if (!filePaths.equals("")) {
            files = filePaths.split(";");
        }
        parameters.append("&valoresformulario=" + fieldValues);
        if (fieldSigns != null && !fieldSigns.equals("")) {
            parameters.append("&firmasformulario=" + fieldSigns);
        }
        if (fieldImages != null && !fieldImages.equals("")) {
            parameters.append("&imagenesformulario=" + fieldImages);
        }
        String parameterString = StringUtils.base64Encode(parameters.toString());
        String timestamp = DateUtils.getTimestamp();
        // The name joins a timestamp and the form id, so requests for different forms or times get
        // different files.
        String fileName = timestamp + "_" + form.getId() + "_signparameters.txt";

        try {
            Intent intent = new Intent();
            ComponentName comp = new ComponentName("com.welrotix.sign", "com.welrotix.sign.ui.activities.LauncherActivity");
            intent.setComponent(comp);
            intent.setAction(Intent.ACTION_SEND);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            java.io.File requestDir = new java.io.File(context.getFilesDir(), "send2form");
            requestDir.mkdirs();
            java.io.File requestTempFile = new java.io.File(requestDir, fileName);
            result = FileUtils.Companion.writeTextFile(requestTempFile, parameterString);
            // Stored before the write result is checked, so the file can be deleted in
            // onActivityResult or by the fallback's error path.
            signFilePath = requestTempFile.getPath();
            if (result) {
                ArrayList<Uri> uris = new ArrayList<Uri>();
                Uri paramsUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", requestTempFile);
                uris.add(paramsUri);
                if (files != null) {
                    for (String path : files) {
                        java.io.File imageFile = new java.io.File(path);
                        // Each attachment is copied to the cache and shared from the copy. A
                        // failed copy returns null and stops the launch.
                        imageFile = FileUtils.Companion.copyToCache(context, imageFile);
                        if (imageFile == null) {
                            result = false;
                            break;
                        }
                        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", imageFile);
                        uris.add(uri);
                    }
                }
                if (result) {
                    ArrayList<Uri> cleanUris = new ArrayList<Uri>();
                    // Read and write grants go to every package that resolves the explicit
                    // component. If none resolves, startActivityForResult throws
                    // ActivityNotFoundException and the fallback below takes over.
                    List<ResolveInfo> resolvedIntentActivities = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolvedIntentInfo : resolvedIntentActivities) {
                        String packageName = resolvedIntentInfo.activityInfo.packageName;
                        for (Uri uri : uris) {
                            grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            cleanUris.add(uri);
                        }
                    }
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, cleanUris);
                    this.startActivityForResult(intent, 1);
                }
            }
            if (!result) {
                showMessage(getString(R.string.comm_send_sign_err));
                returnToList(true);
            }
        } catch (Exception e) {
            try {
                String parametersFilePath = FormStorage.Companion.getBaseDirPath() + fileName;
                boolean success = FileUtils.Companion.writeTextToPath(parametersFilePath, parameterString);
                signFilePath = parametersFilePath;
                if (success) {
                    Intent intent = new Intent();
                    ComponentName comp = new ComponentName("com.welrotix.sign", "com.welrotix.sign.ui.activities.LauncherActivity");
                    intent.setComponent(comp);
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra("param", StringUtils.base64Encode(parametersFilePath));
                    this.startActivityForResult(intent, 1);
                } else {
                    showMessage(getString(R.string.comm_send_sign_err));
                    returnToList(true);
                }
            } catch (Exception ex) {
                FileUtils.Companion.deleteFile(signFilePath);
                showMessage(getString(R.string.comm_send_sign_err));
            }
        }
    }

    /**
     * Passes every template field's current value back through setFieldValue. A null value removes
     * its key, and the calculations and conditions run again while paging is enabled.
     */
    private void validateCells() {
        for (Field field : template.getFields()) {
            String fieldName = field.getName();
            Value fieldValue = values.get(fieldName);
            setFieldValue(fieldName, fieldValue);
        }
    }

    /**
     * Yes deletes the form's own files, the files in both maps and the database row, then returns
     * to the list without a refresh. No does nothing.
     */
    private void confirmDeleteForm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppTheme_Dialog);
        String message = getString(R.string.ask_for_delete_form);
        builder.setMessage(message)
                .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        form.deleteFiles();
                        deleteFiles();
                        FormTable.deleteForm(database, form);
                        returnToList(false);
                    }
                })
                .setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        builder.create();
        builder.show();
    }

    /**
     * Rebuilds the dots from the adapter's count and resets the current section to 0. With one
     * section or none, the layout is hidden and the dot slots stay null.
     */
    private void setupDots() {
        binding.dotsLayout.removeAllViews();
        sectionCount = sectionPagerAdapter.getSectionCount();
        dots = new ImageView[sectionCount];
        sectionInvalid = new boolean[sectionCount];
        currentSection = 0;
        // getDimension gives pixels as a float, and the cast drops the fraction.
        int margin = (int) getResources().getDimension(R.dimen.dot_margin);
        if (sectionCount > 1) {
            for (int i = 0; i < sectionCount; i++) {
                dots[i] = new ImageView(this);
                dots[i].setImageDrawable(dotNormal);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(margin, 0, margin, 0);

                binding.dotsLayout.addView(dots[i], params);
            }
            updateSectionDots();
        } else {
            binding.dotsLayout.setVisibility(View.GONE);
        }
    }

    private void confirmSave() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppTheme_Dialog);
        String message = getString(R.string.ask_for_save);
        builder.setMessage(message)
                .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        saveForm(false);
                    }
                })
                .setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        builder.create();
        builder.show();
    }

    /**
     * The confirmation appears only when every section validates. Otherwise the flags set by
     * checkValidSections show up as error marks on the dots.
     */
    private void confirmSend() {
        checkValidSections();
        if (allSectionsValid) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppTheme_Dialog);
            String message = getString(R.string.ask_for_send_form);
            builder.setMessage(message)
                    .setPositiveButton(R.string.button_accept, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            prepareSend();
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            builder.create();
            builder.show();
        } else {
            showMessage(getString(R.string.validate_form_error));
            updateSectionDots();
        }
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings an existing list activity forward and delivers the intent
     * to it, so it receives the refreshList flag.
     */
    private void returnToList(boolean refresh) {
        finish();
        Intent i = new Intent(getApplicationContext(), FormListActivity.class);
        i.putExtra("refreshList", refresh);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
    }

    /**
     * ANDs the validity of all sections and stores each section's flag. With zero sections the
     * result is true.
     */
    private void checkValidSections() {
        allSectionsValid = true;

        for (int i = 0; i < sectionCount; i++) {
            boolean valid = sectionPagerAdapter.isSectionValid(i);
            sectionInvalid[i] = !valid;
            allSectionsValid &= valid;
        }
    }

    /**
     * Records a SERVER_NORMAL change, marks the form PENDING locally, saves both and sets the list
     * jump target. The change is returned for the sign-cancel call.
     */
    private StateChange prepareStateChange(boolean notifyServer) {
        StateChange stateChange = new StateChange(form, Form.SERVER_NORMAL, notifyServer);
        StateChangeTable.saveChange(database, stateChange);

        form.setInternalState(Form.PENDING);
        FormTable.saveForm(database, form);

        lastListState = template.getAppJump(1);
        lastFormId = form.getTransactionId();

        return stateChange;
    }

    /**
     * Always notifies the server through StateChangeSender.cancelSign.
     */
    private void cancelSign() {
        checkSignState(true);
    }

    /**
     * Reuses a stored SERVER_NORMAL change for this form when there is one. Otherwise it creates
     * one, with server notice only if the form is not already PENDING. With notifyChange, the
     * server call's result arrives in onCancelSignSuccess or onCancelSignFailed.
     */
    private void checkSignState(boolean notifyChange) {
        StateChange stateChange = StateChangeTable.findChange(database, form.getId(), Form.SERVER_NORMAL);
        if (stateChange == null) {
            stateChange = prepareStateChange(form.getInternalState() != Form.PENDING);
        }
        if (notifyChange) {
            new StateChangeSender(context).cancelSign(stateChange, this, this);
        }
    }

    /**
     * Each call adds a one-shot layout listener. About 300 ms after the next layout it counts one
     * laid-out section. When the count equals sectionCount, cells are validated, the pager moves
     * to currentSection and a dummy focus is requested. Calls past that count do nothing more,
     * because the check is equality.
     */
    public void scheduleSectionLayoutCheck() {
        final ViewTreeObserver formDetailRootVTO = binding.getRoot().getViewTreeObserver();
        formDetailRootVTO.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed before posting, so one call counts at most once even though layouts
                // repeat.
                formDetailRootVTO.removeOnGlobalLayoutListener(this);
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        laidOutSections++;
                        if (laidOutSections == sectionCount) {
                            validateCells();
                            binding.viewPager.setCurrentItem(currentSection);
                            sectionPagerAdapter.requestDummyFocus();
                        }
                    }
                }, 300);
            }
        });
    }

    /**
     * Records the state change without server notice, then syncs, which ends on the list.
     */
    private void declineSign() {
        prepareStateChange(false);
        syncForm();
    }

    /**
     * For each calculated field that uses fieldName, finds its cell in any section, evaluates its
     * expression and passes the number to the calculated view. The cast expects a
     * CalculatedCellView. Any exception in a section is ignored, and the other sections are still
     * tried.
     */
    private void updateCalculatedFields(String fieldName) {
        if (calculations.containsKey(fieldName)) {
            for (Field calculatingField : calculations.get(fieldName)) {
                String calculatingFieldName = calculatingField.getName();
                for (SectionDetailFragment section : sectionPagerAdapter.getSections()) {
                    try {
                        FormController controller = section.getFormController();

                        CellEvent cell = controller.getCells().getCell(calculatingFieldName);
                        if (cell != null) {
                            CalculatedCellView calculatedView = (CalculatedCellView) cell.getView();
                            String expression = calculatingField.getRegularExpresion();
                            double result = evaluateExpression(expression);
                            calculatedView.onValueCalculated(result);
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    /**
     * For each condition triggered by fieldName, every condition sharing its destination is
     * checked. A check starts from getOperation and is flipped when the value does not match.
     * Example: operation true, required "B", value list ["A"] gives false. With "^*", the flip
     * happens only when the field has no value or an empty one, so operation true then passes for
     * any filled field.
     */
    private void applyConditions(String fieldName) {
        HashSet<String> modifiedToUnhide = new HashSet<>();
        if (conditions.containsKey(fieldName)) {
            for (FieldCondition condition : conditions.get(fieldName)) {
                ArrayList<FieldCondition> conditionsInFunction = template.getReverseFieldnameConditions(condition);
                // The destination is shown as soon as any of its conditions holds
                boolean dependencyMet = false;
                for (FieldCondition functionCondition : conditionsInFunction) {
                    String checkedFieldName = functionCondition.getFieldName();
                    Value<?> checkedValue = values.get(checkedFieldName);
                    ArrayList<String> strList = new ArrayList<>();
                    Field checkedField = template.getField(checkedFieldName);
                    // A missing value or an unknown field leaves an empty list, which counts as
                    // not matching.
                    if (checkedValue != null && checkedField != null) {
                        strList = Form.getStringValue(checkedField, checkedValue);
                    }
                    boolean result = functionCondition.getOperation();
                    String requiredValue = functionCondition.getValue();
                    if (requiredValue.equals("^*")) {
                        if (strList.contains("") || strList.size() == 0) {
                            result = !result;
                        }
                    } else if (!strList.contains(requiredValue)) {
                        result = !result;
                    }
                    if (dependencyMet || result) {
                        dependencyMet = true;
                    }
                }
                int destinationType = condition.getDestinationType();
                if (dependencyMet) {
                    // Only destination type 1 is handled. Met conditions re-validate the
                    // destination, and unmet ones clear its alternate text. Other types skip the
                    // refresh set through continue.
                    if (destinationType == 1) {
                        String fieldnameToUnhide = condition.getDestination();
                        validateFieldInSections(fieldnameToUnhide);
                    } else {
                        continue;
                    }
                } else {
                    if (destinationType == 1) {
                        String fieldnameToHide = condition.getDestination();
                        clearFieldValue(fieldnameToHide);
                    } else {
                        continue;
                    }
                }
                modifiedToUnhide.add(condition.getDestination());
            }
        }
        // The set refreshes each touched destination once, even when several conditions point at
        // it.
        ArrayList<String> dependents = new ArrayList<>(modifiedToUnhide);
        refreshDependentFields(dependents);
    }

    /**
     * The message favours optional sign fields, then mandatory ones, then the plain text. Accept
     * starts the sign flow when any sign field exists, and syncs otherwise. Optional signing adds
     * a button that cancels the sign through cancelSign. The dialog cannot be cancelled.
     */
    private void showSendDialog() {
        boolean nonMandatorySign = template.hasNonMandatorySignFields();
        boolean mandatorySign = template.hasMandatorySignFields();

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppTheme_Dialog);
        String message = getString(R.string.comm_send_form_ok);
        if (nonMandatorySign) {
            message = getString(R.string.comm_send_form_ok_ask_sign);
        } else if (mandatorySign) {
            message = getString(R.string.comm_send_form_ok_open_sign);
        }
        builder.setMessage(message)
                .setPositiveButton(R.string.button_accept, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (mandatorySign || nonMandatorySign) {
                            startSignFlow();
                        } else {
                            syncForm();
                        }
                    }
                });
        if (nonMandatorySign) {
            builder.setNegativeButton(R.string.button_cancel_sign, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    cancelSign();
                }
            });
        }
        builder.setCancelable(false);
        builder.create();
        builder.show();
    }

    /**
     * Same choices as showSendDialog but for a failed send. Here the extra button runs
     * declineSign, which records the change without server notice.
     */
    private void showSendErrorDialog() {
        final boolean nonMandatorySign = template.hasNonMandatorySignFields();
        final boolean mandatorySign = template.hasMandatorySignFields();

        String message = getString(R.string.comm_send_form_err);
        if (nonMandatorySign) {
            message = getString(R.string.comm_send_form_err_ask_to_sign);
        } else if (mandatorySign) {
            message = getString(R.string.comm_send_form_err_send_to_sign);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppTheme_Dialog);
        builder.setMessage(message)
                .setPositiveButton(R.string.button_accept, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (mandatorySign || nonMandatorySign) {
                            startSignFlow();
                        } else {
                            syncForm();
                        }
                    }
                });
        if (nonMandatorySign) {
            builder.setNegativeButton(R.string.button_cancel_sign, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    declineSign();
                }
            });
        }
        builder.setCancelable(false);
        builder.create();
        builder.show();
    }

    /**
     * For each committed file, its PhotoTable row is removed, and its storage file is deleted
     * unless the edited file of the same field has the same path. Every edited file then gets the
     * ready flag, is saved and becomes committed. Example: committed a.jpg and edited b.jpg for
     * one field removes a.jpg and keeps b.jpg.
     */
    private void applyFileStates(boolean ready) {
        // DELETE OLD CHANGED FILES
        for (File file : committedFiles.values()) {
            if (file != null) {
                PhotoTable.deleteByFile(database, file);
                String fieldName = file.getFieldName();
                String path = file.getFilePath();
                File editedFile = editedFiles.get(fieldName);
                if (editedFile == null || !path.equals(editedFile.getFilePath())) {
                    FileUtils.Companion.deleteFile(path);
                }
            }
        }

        // SAVE NEW FILES
        for (File file : editedFiles.values()) {
            if (file != null) {
                file.setIsReady(ready);
                PhotoTable.saveFile(database, file);
                committedFiles.put(file.getFieldName(), file);
            }
        }
    }

    /**
     * Braces are stripped first. "Campo" tokens become the named field's value, for example
     * "{{Campo[total]}}" gives field "total". "TimeStamp" parses the form id after its first
     * character as milliseconds and formats it, with the current date if that fails. Other tokens
     * and unknown fields give "".
     */
    private String resolveToken(String token, Template template) {
        String realValue = "";
        token = token.replace("{{", "").replace("}}", "");
        if (token.startsWith("Campo")) {
            token = token.replace("Campo", "").replace("[", "").replace("]", "");
            Field field = template.getField(token);
            if (field != null) {
                realValue = form.generateFieldValue(field, values);
            }
        } else if (token.equals("TimeStamp")) {
            try {
                long stamp = Long.parseLong(form.getId().substring(1));
                realValue = DateUtils.formatTimestamp(new Date(stamp));
            } catch (Exception e) {
                realValue = DateUtils.getCurrentDate();
            }
        }
        return realValue;
    }

    /**
     * Merges the server's values and edition modes, saves, reloads the pages and shows the server
     * message in a snackbar.
     */
    @Override
    public void onSpecialActionSuccess(FormDetailResponse formDetailResponse) {
        form.updateForm(formDetailResponse.getFieldValues(), formDetailResponse.getFieldModes());
        saveFormState();
        loadValues();

        String message = formDetailResponse.getMessage();
        View rootLayout = findViewById(R.id.snackbar_dummy);
        messageHelper.showSnackbar(rootLayout, true, message);
    }

    /**
     * Shows only an acknowledgement; the form and its stored state stay as they were.
     */
    @Override
    public void onSpecialActionsNetworkError(FormResult formResult) {
        String message = getString(R.string.comm_send_special_actions_form_network_error);

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppTheme_Dialog);
        builder.setMessage(message)
                .setPositiveButton(R.string.button_accept, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setCancelable(false);
        builder.create();
        builder.show();
    }

    /**
     * Same acknowledgement as for special actions; nothing is saved or retried here.
     */
    @Override
    public void onSendNetworkError(FormDetailResponse formDetailResponse) {
        String message = getString(R.string.comm_send_special_actions_form_network_error);

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppTheme_Dialog);
        builder.setMessage(message)
                .setPositiveButton(R.string.button_accept, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setCancelable(false);
        builder.create();
        builder.show();
    }

    /**
     * A failed cancel still syncs, which returns to the list.
     */
    @Override
    public void onCancelSignFailed(TextResponse textResponse) {
        syncForm();
    }

    /**
     * The server dropped the sign, so the form becomes SENDED with SERVER_NORMAL and loses its
     * files. The pending SERVER_NORMAL change is removed, the list target is set, and a sync
     * returns to the list.
     */
    @Override
    public void onCancelSignSuccess(TextResponse textResponse) {
        form.setInternalState(Form.SENDED);
        form.setState(Form.SERVER_NORMAL);
        form.deleteFiles();
        FormTable.saveForm(database, form);

        StateChange stateChange = StateChangeTable.findChange(database, form.getId(), form.getState());
        StateChangeTable.deleteChange(database, stateChange);

        lastListState = template.getAppJump(1);
        lastFormId = form.getTransactionId();

        syncForm();
    }

    /**
     * Only code -500 carries field data that is merged and saved. The message is shown for every
     * code.
     */
    @Override
    public void onSpecialActionError(FormResult formResult) {
        if (formResult.getCode() == -500) {
            form.updateForm(formResult.getFieldValues(), formResult.getFieldModes());
            saveFormState();
            loadValues();
        }

        String message = formResult.getMessage();
        View rootLayout = findViewById(R.id.snackbar_dummy);
        messageHelper.showSnackbar(rootLayout, true, message);
    }

    /**
     * Stores the change, merges the server's fields, sets the send data from the change's end
     * state and saves. Photo rows get endState, the base state passed from prepareSend. It then
     * goes on like a normal successful send.
     */
    @Override
    public void onSpecialActionsSent(FormDetailResponse formDetailResponse, StateChange stateChange, int endState) {
        StateChangeTable.saveChange(database, stateChange);

        form.updateForm(formDetailResponse.getFieldValues(), formDetailResponse.getFieldModes());
        form.setSendData(database, stateChange.getEndState());
        FormTable.saveForm(database, form);

        if (hasAttachedFiles()) {
            PhotoTable.updateEndState(database, form.getId(), endState);
        }
        onFormSent(formDetailResponse);
    }

    /**
     * Send errors, failures and aborts all open the same dialog, which lets the user sign or sync.
     */
    @Override
    public void onSendError(FormDetailResponse formDetailResponse) {
        showSendErrorDialog();
    }

    @Override
    public void onSendFailed(String s) {
        showSendErrorDialog();
    }

    @Override
    public void onSendAborted(String s) {
        showSendErrorDialog();
    }

    /**
     * A server-side update is merged, saved and shown again.
     */
    @Override
    public void onFormUpdated(FormResult formResult) {
        form.updateForm(formResult.getFieldValues(), formResult.getFieldModes());
        saveFormState();
        loadValues();
    }

    /**
     * After the upload, the send dialog offers signing or a sync.
     */
    @Override
    public void onFilesSent() {
        showSendDialog();
    }

    /**
     * A failed upload still syncs and returns to the list.
     */
    @Override
    public void onFilesSendFailed(String s) {
        syncForm();
    }

    /**
     * Rejected and failed special actions show the same message and change nothing.
     */
    @Override
    public void onSpecialActionsFailed(String s) {
        String message = getString(R.string.comm_send_special_actions_form_err);

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppTheme_Dialog);
        builder.setMessage(message)
                .setPositiveButton(R.string.button_accept, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setCancelable(false);
        builder.create();
        builder.show();
    }

    @Override
    public void onSpecialActionsRejected(String s) {
        String message = getString(R.string.comm_send_special_actions_form_err);

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppTheme_Dialog);
        builder.setMessage(message)
                .setPositiveButton(R.string.button_accept, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setCancelable(false);
        builder.create();
        builder.show();
    }

    /**
     * Every sync path ends here and returns to the list without a refresh.
     */
    @Override
    public void onSyncFinished() {
        returnToList(false);
    }

    /**
     * Closes the form when its id is in the push close set or kiosk mode is on, unless a push
     * redirect is pending. Unsaved files are cleared first, as on a back press answered no.
     */
    @Override
    public void redirectIfKiosk() {
        if ((BaseApplication.pushFormIdsToClose.contains(form.getId()) || isKioskMode()) && !BaseApplication.pushRedirectPending) {
            persistFiles();
            returnToList(true);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Paging is off while the pager settles and on again at idle. setFieldValue checks this flag,
     * so value changes during settling skip calculations and conditions.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
        switch (state) {
            case ViewPager.SCROLL_STATE_IDLE:
                binding.viewPager.setPagingEnabled(true);
                break;
            case ViewPager.SCROLL_STATE_SETTLING:
                binding.viewPager.setPagingEnabled(false);
                break;
        }
    }

    @Override
    public void onPageSelected(int newSectionNumber) {
        // Dots are drawn only when more than one section exists.
        currentSection = newSectionNumber;
        if (sectionCount > 1) {
            updateSectionDots();
        }
    }

    public Value<?> getFieldValue(String fieldName) {
        return values.get(fieldName);
    }

    /**
     * A null value removes the key instead of storing null.
     */
    public void setFieldValue(String fieldName, Value<?> fieldValue) {
        if (fieldValue != null) {
            values.put(fieldName, fieldValue);
        } else {
            values.remove(fieldName);
        }

        // Recompute calculated fields and visibility conditions depending on this field
        if (binding.viewPager.isPagingEnabled()) {
            Handler h = new Handler();
            h.post(new Runnable() {
                @Override
                public void run() {
                    updateCalculatedFields(fieldName);
                    applyConditions(fieldName);
                }
            });
        }
    }

    public String getAltValue(String fieldName) {
        return altValues.get(fieldName);
    }

    public void validateFieldInSections(String fieldName) {
        for (SectionDetailFragment section : sectionPagerAdapter.getSections()) {
            section.validateField(fieldName);
        }
    }

    /**
     * If the row gives no field name or the put throws, the error is logged and the text is not
     * stored.
     */
    @Override
    public void onAltValueChanged(RowDescriptor rowDescriptor, String altValue) {
        try {
            String key = rowDescriptor.getFieldName();
            altValues.put(key, altValue);
        } catch (Exception e) {
            SystemUtils.Companion.logError(e);
        }
    }

    /**
     * Expands the template's name expression, with blank tokens left blank rather than zero. An
     * empty result or any exception keeps the form's current name.
     */
    public String buildFormName() {
        String formName = "";
        try {
            String expression = template.getFormExpression();
            formName = replaceTokens(expression, template, false);
        } catch (Exception ignored) {
        }
        if (formName.equals("")) {
            formName = form.getName();
        }
        return formName;
    }

    @Override
    public void onValueChanged(RowDescriptor rowDescriptor, Value<?> oldValue, Value<?> newValue) {
        // This compares references, so the same Value instance is skipped, while equal content in
        // a new instance is still stored.
        if (oldValue != newValue) {
            try {
                setFieldValue(rowDescriptor.getFieldName(), newValue);
            } catch (Exception e) {
                try {
                    SystemUtils.Companion.logError(e);
                } catch (Exception logException) {
                    SystemUtils.Companion.logError(logException);
                }
            }
        }
    }

    @Override
    protected void startScreen() {
        // Loading may call returnToList, which finishes the activity. Stopping here avoids setting
        // up the toolbar for a null form.
        loadFormFromExtras();
        if (isFinishing()) {
            return;
        }
        applyToolbarColors();
        setupToolbar();
    }


    /**
     * Missing extras or rows raise exceptions that are logged. Then a null form or template sends
     * the user back to the list.
     */
    protected void loadFormFromExtras() {
        laidOutSections = 0;
        Bundle extras = getIntent().getExtras();
        try {
            String formId = extras.getString("formId");
            form = FormTable.getForm(database, formId);
            values = form.getValues();
            altValues = form.getAltValues();
            template = TemplateTable.getTemplateById(database, form.getTemplateId());
            conditions = template.getProcessedFieldConditions();
            calculations = template.getFieldsInCalculations();
        } catch (Exception e) {
            SystemUtils.Companion.logError(e);
        }

        if (form == null || template == null) {
            returnToList(false);
        }
    }

    protected void setupToolbar() {
        setSupportActionBar(binding.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // The back arrow is tinted white with SRC_ATOP, so only its drawn pixels take the color.
        Drawable backArrow = ImageUtils.getDrawableCompat(context, R.drawable.icon_back);
        backArrow.setColorFilter(ContextCompat.getColor(context, R.color.white), PorterDuff.Mode.SRC_ATOP);
        binding.toolbar.setNavigationIcon(backArrow);

        try {
            setTitle(form.getName());
            marqueeToolbarTitles(binding.toolbar);
        } catch (Exception e) {
            // Without a form name the activity just finishes.
            finish();
        }

        dotNormal = ImageUtils.getDrawableCompat(context, R.drawable.dot_nonselecteditem);
        errorMarkSmall = ImageUtils.getDrawableCompat(context, R.drawable.icon_error_mark_small);
        dotSelected = ImageUtils.getDrawableCompat(context, R.drawable.dot_selecteditem);
        errorMarkBig = ImageUtils.getDrawableCompat(context, R.drawable.icon_error_mark_big);

        // Plain dots use the primary color at 60 percent alpha, the selected dot uses it fully,
        // and error marks are red.
        int nonselectedColor = ImageUtils.colorWithAlphaPercent(context, primaryColor, 60);

        dotNormal = ImageUtils.tintDrawable(dotNormal, nonselectedColor);
        errorMarkSmall = ImageUtils.tintDrawable(errorMarkSmall, ContextCompat.getColor(context, R.color.red));
        dotSelected = ImageUtils.tintDrawable(dotSelected, primaryColor);
        errorMarkBig = ImageUtils.tintDrawable(errorMarkBig, ContextCompat.getColor(context, R.color.red));

        // Must come after the drawables are tinted, because setupDots and updateSectionDots draw
        // with them.
        setupSections();

        binding.sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps are ignored until every section has loaded, so validation sees all pages.
                if (sectionPagerAdapter.areAllSectionsLoaded()) {
                    confirmSend();
                }
            }
        });

        // Only NEW forms can be deleted.
        if (form.getInternalState() != Form.NEW) {
            binding.deleteButton.setVisibility(View.GONE);
        }

        binding.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmSave();
            }
        });
        binding.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDeleteForm();
            }
        });
    }


    protected void applyToolbarColors() {
        // The status bar takes a darker shade of the primary color, and the toolbar takes the
        // color itself.
        int darkerPrimary = ImageUtils.darkenColor(context, primaryColor);
        getWindow().setStatusBarColor(darkerPrimary);
        binding.toolbar.setBackground(new ColorDrawable(primaryColor));
        ImageUtils.tintUpButton(this, ContextCompat.getColor(context, R.color.white));
    }

    /**
     * The server accepted the form. The local row under the old id is deleted, and the pending
     * change found by old id and state is removed. Without files, the new id is saved, and a sign
     * dialog or a sync follows. With files, a form that started as SERVER_DRAFT moves its photo
     * rows to the new id; others keep the old id and mark the photos ready. An upload then runs,
     * reporting to onFilesSent or onFilesSendFailed.
     */
    @Override
    public void onFormSent(FormDetailResponse formDetailResponse) {
        String newFormId = formDetailResponse.getFormId();
        String transactionId = formDetailResponse.getRequestName();
        int endState = form.getState();
        FormTable.deleteForm(database, form);
        StateChange stateChange = StateChangeTable.findChange(database, form.getId(), endState);
        form.setTransactionId(transactionId);
        form.setInternalState(Form.SENDED);
        StateChangeTable.deleteChange(database, stateChange);

        boolean hasMandatory = template.hasSignFields();
        if (!hasAttachedFiles()) {
            form.setId(newFormId);
            FormTable.saveForm(database, form);
            if (hasMandatory) {
                showSendDialog();
            } else {
                syncForm();
            }
        } else {
            if (stateChange.getStartState() == Form.SERVER_DRAFT) {
                PhotoTable.updateFormId(database, form.getId(), newFormId);
                form.setId(newFormId);
            } else {
                PhotoTable.markReady(database, form.getId());
            }
            FormTable.saveForm(database, form);
            SendFormFilesTask sff = new SendFormFilesTask(context, this, this);
            sff.execute(form);
        }
    }

    /**
     * Same loading as loadFormFromExtras, but the id comes from the saved bundle. A null bundle
     * changes nothing.
     */
    protected void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            try {
                String formId = savedInstanceState.getString("formId");
                form = FormTable.getForm(database, formId);
                values = form.getValues();
                altValues = form.getAltValues();
                template = TemplateTable.getTemplateById(database, form.getTemplateId());
                conditions = template.getProcessedFieldConditions();
                calculations = template.getFieldsInCalculations();
            } catch (Exception e) {
                SystemUtils.Companion.logError(e);
            }

            if (form == null || template == null) {
                returnToList(false);
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The binding is needed by every later step, so the layout is set before the permission
        // check starts the screen.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_form_detail);

        checkPermissionsAndStart();

        restoreState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the id is kept; restoring reloads from the database, so edits not yet saved are not
        // in the bundle.
        outState.putString("formId", form.getId());
        super.onSaveInstanceState(outState);
    }

    /** Before the session's end sends the user to sign in, unsaved files go as on a kiosk exit. */
    public void onSessionExpired() {
        persistFiles();
    }

    public void onSignCompleted(String uid) {
        // Acts only when the id matches the one sent as idunico, and records the state without
        // notifying the server.
        if (uid.equals(form.getUniqueId())) {
            try {
                checkSignState(false);
            } catch (Exception e) {
                SystemUtils.Companion.logError(e);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from a sign that gave OK records the state and notifies the server through
        // cancelSign. Other resumes check the kiosk and push close rules.
        if (returningFromSign) {
            returningFromSign = false;
            checkSignState(true);
        } else {
            redirectIfKiosk();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the sign request. The parameters file is deleted whatever the result.
        // OK waits for onResume through the flag, cancel returns to the list with a refresh, and
        // other codes stay on the form.
        if (requestCode == 1) {
            FileUtils.Companion.deleteFile(signFilePath);
            if (resultCode == RESULT_OK) {
                returningFromSign = true;
            } else if (resultCode == RESULT_CANCELED) {
                returnToList(true);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored until all sections are loaded. Yes saves and returns; no discards the
        // session's files and returns.
        if (sectionPagerAdapter.areAllSectionsLoaded()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppTheme_Dialog);
            String message = getString(R.string.ask_for_save_and_exit);
            builder.setMessage(message)
                    .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            saveForm(true);
                        }
                    })
                    .setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            persistFiles();
                            returnToList(false);
                        }
                    });
            builder.create();
            builder.show();
        }
    }

    /**
     * Commits the values and files, rebuilds the name from the template expression and writes the
     * form. A failure to set the toolbar title is ignored.
     */
    public void saveFormState() {
        commitValues();
        form.setName(buildFormName());
        FormTable.saveForm(database, form);
        try {
            binding.toolbar.setTitle(form.getName());
        } catch (Exception ignored) {
        }
    }

    public void sendSpecial(String protocol) {
        // Saved first, so the special action works on the current values.
        saveFormState();
        new StateChangeSender(context).sendSpecialAction(form, protocol, this, this);
    }

    /**
     * Blank tokens become 0 so the evaluator always gets numbers. Example: "{{Campo[a]}}*2" with
     * field a empty becomes "0*2", which gives 0.0.
     */
    public double evaluateExpression(String expression) {
        expression = replaceTokens(expression, template, true);
        return ExpressionEvaluator.Companion.evaluate(expression);
    }

    /**
     * Replaces each double-brace token match with its resolved text. After each replacement, every
     * comma in the whole string becomes a dot, so a value "2,5" in "{{Campo[a]}}+1" reaches the
     * evaluator as "2.5+1".
     */
    public String replaceTokens(String regExp, Template template, boolean useZeros) {
        String extendedRegexp = regExp;
        String baseRegExp = "\\{\\{\\w*[\\[[\\w\\.]+\\]]+\\}\\}";
        for (MatchResult result : RegexUtils.findMatches(extendedRegexp, baseRegExp)) {
            String token = result.getValue();
            String realValue = resolveToken(token, template);
            if (realValue.equals("") && useZeros) {
                realValue = "0";
            }
            extendedRegexp = extendedRegexp.replace(token, realValue).replace(",", ".");
        }
        return extendedRegexp;
    }

    /**
     * Returns the indexes of rows with any value, in ascending order. Example: max 3 with only row
     * 2 filled gives [2].
     */
    public ArrayList<Integer> getFilledRepetitions(FieldGroup group) {
        ArrayList<Integer> filledRepetitions = new ArrayList<>();
        int maxRepetitions = group.getMaxRepetitions();
        for (int currentRepetition = 0; currentRepetition < maxRepetitions; currentRepetition++) {
            ArrayList<Field> lineFields = group.getFieldsByLine(currentRepetition);
            boolean groupEmpty = isGroupEmpty(lineFields);
            if (!groupEmpty) {
                filledRepetitions.add(currentRepetition);
            }
        }
        return filledRepetitions;
    }
}
