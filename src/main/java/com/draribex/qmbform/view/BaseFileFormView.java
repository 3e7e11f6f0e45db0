/*
 * Base for form rows whose value names a file. It keeps the label, required icon and error label
 * in step with the row descriptor, and turns file actions into descriptor updates and listener
 * callbacks. Subclasses call onFileChanged or onAltFileChanged after showing a file, clearFile or
 * deleteFile to drop it, and checkFileError then showFileError to report an unreadable path. Each
 * request, selection, view, delete or clear goes to the controller's FormFragmentListener when
 * both exist. The shared fileError and hasErrors flags keep a file error and validation messages
 * from hiding each other.
 */
package com.draribex.qmbform.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.draribex.qmbform.descriptor.Value;
import com.welrotix.utilities.SystemUtils;

import java.util.List;

import app.util.FileUtils;
import com.draribex.qmbform.FormController;
import com.draribex.qmbform.FormFragmentListener;
import com.welrotix.form.R;
import com.draribex.qmbform.descriptor.RowDescriptor;
import com.draribex.qmbform.descriptor.ValidationError;

public abstract class BaseFileFormView extends FormCell {
    private static final String TAG = BaseFileFormView.class.getSimpleName();
    protected TextView errorLabel;
    /**
     * Set by checkFileError and deleteFile, reset by clear, and read by showFileError.
     */
    protected boolean fileError = false;
    /**
     * True while setErrors has messages on the label; showFileError then leaves the label visible.
     */
    protected boolean hasErrors = false;
    private TextView label;
    private AppCompatImageView icon;

    public BaseFileFormView(Context context, RowDescriptor rowDescriptor) {
        super(context, rowDescriptor);
    }

    @Override
    protected void afterInit() {
        super.afterInit();
        // Runs after init, so errorLabel has already been found when setErrors uses it.
        setErrors(getRowDescriptor().getErrors());
    }

    /**
     * Blank or whitespace-only paths count as no error, and other paths are checked for
     * readability. For example, "   " returns false, while an unreadable "/x/a.png" sets fileError
     * and returns true. The field is overwritten on every call.
     */
    protected boolean checkFileError(String filePath) {
        fileError = false;
        boolean fileIsReadable = filePath.length() == 0 || filePath.trim().length() == 0;
        if (!fileIsReadable) {
            fileIsReadable = FileUtils.isReadableFile(filePath);
            if (!fileIsReadable) {
                fileError = true;
            }
        }
        return fileError;
    }

    @Override
    public void clear() {
        fileError = false;
    }

    public void clearFile() {
        clearFile(true);
    }

    /**
     * Sets the value, and the alternate value when asked, to null before telling the listener.
     * Unlike deleteFile, it leaves fileError as it was.
     */
    public void clearFile(boolean clearAlternative) {
        onValueChanged(null);
        if (clearAlternative) {
            onAltValueChanged(null);
        }
        onFileClear();
    }

    public void deleteFile() {
        deleteFile(true);
    }

    public void deleteFile(boolean deleteAlternative) {
        fileError = false;
        onValueChanged(null);
        if (deleteAlternative) {
            onAltValueChanged(null);
        }
        onFileDeleted();
    }

    /**
     * Prefixes FormController.basePath to the alternate value, e.g. "a.png" becomes basePath + "a.png".
     * Returns "" for a null or empty alternate value.
     */
    public String getAltFilePath() {
        String value = getRowDescriptor().getAltValue();

        if (value != null && !value.equals("")) {
            return FormController.basePath + value;
        } else {
            return "";
        }
    }

    /**
     * Builds basePath plus the stored name. A missing Value, or any exception such as a non-String
     * value failing the cast, gives "".
     */
    public String getFilePath() {
        try {
            Value value = getRowDescriptor().getValue();
            if (value != null) {
                String fileName = (String) value.getValue();

                return FormController.basePath + fileName;
            } else {
                return "";
            }
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    protected void init() {
        super.init();

        label = (TextView) findViewById(R.id.label);
        icon = (AppCompatImageView) findViewById(R.id.icon);

        errorLabel = (TextView) findViewById(R.id.error);

        setStyleId(label, "FORM_APPEARANCE_TEXT_LABEL", "FORM_COLOR_LABEL");

        try {
            RowDescriptor rowDescriptor = getRowDescriptor();

            // Validation messages show only when the form descriptor allows it; a break anywhere
            // in the descriptor chain is logged instead of failing init.
            if (rowDescriptor.getSectionDescriptor().getFormDescriptor().shouldShowErrors()) {
                List<ValidationError> mValueErrors = rowDescriptor.getValueErrors();
                if (mValueErrors != null) {
                    setErrors(mValueErrors);
                }
            }
        } catch (Exception e) {
            SystemUtils.Companion.logException(e);
        }
    }

    /**
     * Unlike onFileChanged, this stores the bare name rather than a Value. The label becomes
     * INVISIBLE, so it keeps its space, and the listener hears only of a non-empty name.
     */
    protected void onAltFileChanged(String path) {
        String fileName = FileUtils.getFileName(path);
        onAltValueChanged(fileName);
        errorLabel.setVisibility(View.INVISIBLE);

        if (fileName != null && !fileName.equals("")) {
            onFileAltOk(fileName);
        }
    }

    /**
     * Stores only the name taken from the path, wrapped in a Value, and hides the label while
     * keeping its space; the listener is told only for a non-empty name.
     */
    protected void onFileChanged(String path) {
        String fileName = FileUtils.getFileName(path);
        onValueChanged(new Value<>(fileName));
        errorLabel.setVisibility(View.INVISIBLE);

        if (fileName != null && !fileName.equals("")) {
            onFileOk(fileName);
        }
    }

    protected void openFile() {
        onFileOpen();
    }

    protected void selectFile(int requestCode) {
        onFileRequested(requestCode);
    }

    public abstract void setAltFile(String path);

    /**
     * A null or empty list hides the label and clears hasErrors. Otherwise the messages are placed
     * on the label one per line.
     */
    public void setErrors(List<ValidationError> errors) {
        if (errors == null || errors.size() == 0) {
            hasErrors = false;
            errorLabel.setVisibility(GONE);
        } else {
            // once marks the first message, which replaces the label text; later messages are
            // appended after a line break, so two errors show as "A\nB".
            boolean once = true;
            hasErrors = true;
            errorLabel.setVisibility(VISIBLE);
            for (ValidationError error : errors) {
                String message = error.getMessage(getContext());
                if (once) {
                    once = false;
                    hasErrors = true;
                    errorLabel.setText(message);
                } else {
                    errorLabel.setText(errorLabel.getText() + "\n" + message);
                }
            }
        }
    }

    public abstract void setFile(String file);

    /**
     * A file error replaces any validation text with the fileError string. With no file error, the
     * label is hidden only when no validation messages are on it.
     */
    protected void showFileError() {
        if (fileError) {
            errorLabel.setVisibility(View.VISIBLE);
            errorLabel.setText(R.string.fileError);
        } else {
            if (!hasErrors) {
                errorLabel.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void update() {
        String title = getFormItemDescriptor().getTitle();
        label.setText(title);
        // The icon is optional in the layout; when present, it is tinted and shown only for
        // required rows.
        if (icon != null) {
            if (getRowDescriptor().isRequired()) {
                icon.setColorFilter(ContextCompat.getColor(getContext(), R.color.iconTint));
                icon.setVisibility(View.VISIBLE);
            } else {
                icon.setVisibility(View.GONE);
            }
        }

        try {
            RowDescriptor rowDescriptor = getRowDescriptor();

            if (rowDescriptor.getSectionDescriptor().getFormDescriptor().shouldShowErrors()) {
                setErrors(rowDescriptor.getValueErrors());
            } else errorLabel.setVisibility(View.GONE);
        } catch (Exception e) {
            SystemUtils.Companion.logException(e);
        }
    }

    /* The file requests go to the controller's FormFragmentListener. */
    private FormFragmentListener fileListener() {
        FormController controller = controller();
        return controller == null ? null : controller.getFormFragmentListener();
    }

    protected void onFileRequested(int source) {
        FormFragmentListener listener = fileListener();
        if (listener != null) listener.onFileRequested(this, source);
    }

    protected void onFileOpen() {
        FormFragmentListener listener = fileListener();
        if (listener != null) listener.onFileViewRequested(this);
    }

    protected void onFileOk(String fileName) {
        FormFragmentListener listener = fileListener();
        if (listener != null) listener.onFileSelected(this, fileName);
    }

    protected void onFileAltOk(String fileName) {
        FormFragmentListener listener = fileListener();
        if (listener != null) listener.onAltFileSelected(this, fileName);
    }

    protected void onFileDeleted() {
        FormFragmentListener listener = fileListener();
        if (listener != null) listener.onFileDeleted(this);
    }

    protected void onFileClear() {
        FormFragmentListener listener = fileListener();
        if (listener != null) listener.onFileCleared(this);
    }
}
