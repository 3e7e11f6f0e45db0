/*
 * Shows a single image file in a form row, with a select button that requests source 1 and a
 * delete button. Paths come from the row value in update or from setFile. A readable, valid image
 * is decoded at reduced size, displayed and written back through onFileChanged. Clearing or
 * deleting hides the image, updates the value through the base class, refreshes the error label
 * and, after the next layout, re-expands the row held in the view's tag.
 */
package com.draribex.qmbform.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;

import com.welrotix.utilities.SystemUtils;

import app.util.BitmapUtils;
import app.util.FileUtils;
import com.draribex.qmbform.FormController;
import com.welrotix.form.R;
import com.draribex.qmbform.descriptor.RowDescriptor;

public class ImageFormView extends BaseFileFormView {
    private static final String TAG = ImageFormView.class.getSimpleName();
    private AppCompatButton deleteButton;
    private AppCompatButton selectButton;
    private AppCompatImageView imageView;

    public ImageFormView(Context context, RowDescriptor rowDescriptor) {
        super(context, rowDescriptor);
    }

    /**
     * Decodes at a size that fits the screen width and a 224 dp height. When decoding yields null
     * nothing changes, and any exception is logged. A shown image also rewrites the stored value
     * from the path and notifies the listener.
     */
    private void showImage(final String filePath) {
        try {
            int reqHeight = BitmapUtils.dpToPx(224.0F, context);
            int reqWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
            Bitmap imageBitmap = BitmapUtils.decodeSampledBitmap(filePath, reqWidth, reqHeight);

            if (imageBitmap != null) {
                imageView.setImageBitmap(imageBitmap);
                deleteButton.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.VISIBLE);

                onFileChanged(filePath);
            }
        } catch (Exception e) {
            SystemUtils.Companion.logException(e);
        }
    }

    /**
     * A readable file that is not a valid image is ignored, while an unreadable path shows only
     * the delete button and leaves the image as it was.
     */
    private void showFilePath(final String path) {
        boolean isFile = FileUtils.isReadableFile(path);

        if (isFile) {
            boolean isImage = BitmapUtils.isValidImage(path);

            if (isImage) {
                showImage(path);
            }
        } else {
            deleteButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void clear() {
        // super.clear resets fileError before clearFile runs, so showFileError then hides the file
        // message.
        super.clear();
        clearFile();
    }

    @Override
    public void clearFile() {
        imageView.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);

        // The views are hidden before the base class clears the value, so the row already shows
        // empty when the listener is notified.
        super.clearFile();
        showFileError();

        // One-shot listener: after the next layout it re-initialises the expandable row in the
        // tag, then removes itself. The tag must be a SectionLineView or null, or the cast throws.
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                SectionLineView expandableRow = (SectionLineView) getTag();
                if (expandableRow != null) {
                    expandableRow.initExpandableLayout();
                    expandableRow.setExpanded(true);
                }
                removeOnLayoutChangeListener(this);
            }
        });
    }

    @Override
    public void deleteFile() {
        imageView.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);

        // The base deleteFile also resets fileError, so showFileError hides a file message unless
        // validation errors remain.
        super.deleteFile();
        showFileError();

        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                SectionLineView expandableRow = (SectionLineView) getTag();
                if (expandableRow != null) {
                    expandableRow.initExpandableLayout();
                    expandableRow.setExpanded(true);
                }
                removeOnLayoutChangeListener(this);
            }
        });
    }

    @Override
    protected int getResource() {
        return R.layout.form_image;
    }

    @Override
    protected void init() {
        super.init();

        imageView = (AppCompatImageView) findViewById(R.id.image);
        deleteButton = (AppCompatButton) findViewById(R.id.btnDelete);
        selectButton = (AppCompatButton) findViewById(R.id.btnSelect);

        // A single empty state set matches every state, so the buttons always get the primary
        // colour.
        ColorStateList colorStateList = new ColorStateList(new int[][]{new int[]{}}, new int[]{FormController.primaryColor});

        deleteButton.setSupportBackgroundTintList(colorStateList);
        selectButton.setSupportBackgroundTintList(colorStateList);

        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openFile();
            }
        });
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteFile();
            }
        });
        selectButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage();
            }
        });
    }

    public void selectImage() {
        selectFile(1);
    }

    @Override
    public void setAltFile(String altFile) {

    }

    @Override
    public void setFile(String file) {
        showFilePath(file);
    }

    @Override
    protected void update() {
        super.update();
        // The delete button starts hidden and reappears only if showFilePath finds an image or an
        // unreadable path. checkFileError sets fileError before showFileError reads it at the end.
        deleteButton.setVisibility(View.GONE);
        String path = getFilePath();
        checkFileError(path);
        if (path != null && !path.equals("")) {
            showFilePath(path);
        } else {
            imageView.setVisibility(View.GONE);
        }

        // Read-only rows lose both buttons after the image handling, which may have shown delete.
        if (getRowDescriptor().isReadOnly()) {
            deleteButton.setVisibility(View.GONE);
            selectButton.setVisibility(View.GONE);
        }

        showFileError();
    }
}
