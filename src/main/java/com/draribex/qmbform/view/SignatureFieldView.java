/*
 * Signature cell with two images: the FormField's bitmap and a preview loaded from the current
 * file path, plus delete and draw buttons tinted with the primary color. Drawing starts through
 * selectFile(2). setFile previews a path and reports it with onFileChanged only when the preview
 * loads and the path differs from the current one. update rebuilds visibility each time, hides
 * both buttons for disabled rows and ends by showing file errors.
 */
package com.draribex.qmbform.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;

import app.util.BitmapUtils;
import app.util.FileUtils;

import com.draribex.qmbform.descriptor.FormField;
import com.welrotix.utilities.SystemUtils;

import com.draribex.qmbform.FormController;
import com.welrotix.form.R;

import com.draribex.qmbform.descriptor.RowDescriptor;

public class SignatureFieldView extends BaseFileFormView {

    private static final String TAG = SignatureFieldView.class.getSimpleName();
    private AppCompatImageView signatureView;
    private AppCompatImageView fileView;
    private AppCompatButton deleteButton;
    private AppCompatButton drawButton;

    public SignatureFieldView(Context context, RowDescriptor rowDescriptor) {
        super(context, rowDescriptor);
    }

    /**
     * Returns true only when the file is readable and loads as a Drawable. An unreadable path
     * still shows the delete button so the entry can be removed. A load failure is logged and
     * returns false.
     */
    private boolean showPreview(String filePath) {
        boolean result = false;

        if (FileUtils.isReadableFile(filePath)) {
            try {
                Drawable drawable = BitmapUtils.loadDrawableFromPath(getContext(), filePath);
                if (drawable != null) {
                    fileView.setVisibility(View.VISIBLE);
                    fileView.setImageDrawable(drawable);
                    deleteButton.setVisibility(View.VISIBLE);
                    result = true;
                }
            } catch (Exception e) {
                SystemUtils.Companion.logThrowable(e);
            }

        } else {
            deleteButton.setVisibility(View.VISIBLE);
        }

        return result;
    }

    private void showSignature() {
        FormField formField = getRowDescriptor().getFormField();
        Bitmap bitmap = formField.getBitmap();

        // Without a bitmap the signature image is set to GONE, so it takes no space.
        if (bitmap != null) {

            signatureView.setVisibility(View.VISIBLE);
            signatureView.setImageBitmap(bitmap);
        } else {
            signatureView.setVisibility(View.GONE);
        }
    }

    @Override
    public void clear() {
        super.clear();
        clearFile();
    }

    @Override
    public void clearFile() {
        // Preview and delete button are hidden before delegating; a later showPreview shows them
        // again.
        fileView.setVisibility(GONE);
        deleteButton.setVisibility(GONE);
        super.clearFile();
        showFileError();
    }

    @Override
    public void deleteFile() {
        fileView.setVisibility(GONE);
        deleteButton.setVisibility(GONE);
        super.deleteFile();
        showFileError();
    }

    @Override
    protected int getResource() {
        return R.layout.signature_field;
    }

    @Override
    protected void init() {
        super.init();

        signatureView = findViewById(R.id.signature_image);
        fileView = findViewById(R.id.file_preview);
        deleteButton = findViewById(R.id.delete_button);
        drawButton = findViewById(R.id.draw_button);

        // estilo de botón
        ColorStateList colorStateList = new ColorStateList(new int[][]{new int[]{}}, new int[]{FormController.primaryColor});
        deleteButton.setSupportBackgroundTintList(colorStateList);
        drawButton.setSupportBackgroundTintList(colorStateList);

        // listeners para borrar o dibujar
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteFile();
            }
        });
        drawButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startDrawing();
            }
        });
    }

    @Override
    public void setAltFile(String altFilePath) {
        // ignore
    }

    @Override
    public void setFile(String filePath) {
        if (filePath != null && !filePath.equals("")) {
            // Reports a change only when the preview loaded and the path is new, so setting the
            // current file again does not fire onFileChanged.
            if (showPreview(filePath) && !filePath.equals(getFilePath())) {
                onFileChanged(filePath);
            }
        } else {
            // A null or empty path is treated as removal.
            deleteFile();
        }
    }

    public void startDrawing() {

        selectFile(2);
    }

    @Override
    protected void update() {
        super.update();

        // The delete button starts hidden and only showPreview shows it, so it appears only when
        // there is a path.
        deleteButton.setVisibility(GONE);
        showSignature();

        getRowDescriptor().getFormField();
        String filePath = getFilePath();
        checkFileError(filePath);
        if (filePath != null && !filePath.equals("")) {
            showPreview(filePath);
        }

        // Runs after showPreview so a disabled row never shows a button that showPreview may have
        // just revealed.
        if (getRowDescriptor().isDisabled()) {
            deleteButton.setVisibility(GONE);
            drawButton.setVisibility(GONE);

        }
        showFileError();
    }
}
