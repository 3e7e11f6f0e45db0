/*
 * Shows a main image and an alternate image stacked in one container, with buttons to take a photo
 * (source 4), draw (source 5) or delete both. update checks both stored paths, then loads the
 * alternate image first and the main one after it. Each loaded image is written back through
 * onFileChanged or onAltFileChanged. Showing an image swaps the photo button for the delete and
 * draw buttons, and clearing or deleting reverses that and re-expands the row in the view's tag
 * after the next layout.
 */
package com.draribex.qmbform.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;

import com.draribex.qmbform.descriptor.Value;
import com.welrotix.utilities.SystemUtils;

import app.util.BitmapUtils;
import app.util.FileUtils;
import com.draribex.qmbform.FormController;
import com.welrotix.form.R;
import com.draribex.qmbform.descriptor.RowDescriptor;

public class MultiImageFormView extends BaseFileFormView {
    private static final String TAG = MultiImageFormView.class.getSimpleName();
    private AppCompatButton deleteButton;
    private AppCompatButton photoButton;
    private AppCompatButton drawButton;
    private AppCompatImageView imageView;
    private AppCompatImageView altImageView;
    private RelativeLayout imageContainer;

    public MultiImageFormView(Context context, RowDescriptor rowDescriptor) {
        super(context, rowDescriptor);
    }

    private boolean loadAltImage(String filePath) {
        return loadImage(filePath, true);
    }

    /**
     * The imageView parameter shadows the field, so the bitmap goes to the view chosen by
     * loadImage. On success it shows delete, draw and the container, hides photo, records the path
     * as main or alternate and returns true. A null bitmap or a logged exception returns false
     * with the views unchanged.
     */
    private boolean displayImage(AppCompatImageView imageView, final String filePath, final boolean isAlt) {
        boolean success = false;

        try {
            int reqHeight = BitmapUtils.dpToPx(224.0F, context);
            int reqWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
            Bitmap imageBitmap = BitmapUtils.decodeSampledBitmap(filePath, reqWidth, reqHeight);

            if (imageBitmap != null) {
                imageView.setImageBitmap(imageBitmap);
                deleteButton.setVisibility(View.VISIBLE);
                photoButton.setVisibility(View.GONE);
                drawButton.setVisibility(View.VISIBLE);
                imageContainer.setVisibility(View.VISIBLE);
                if (!isAlt) {
                    onFileChanged(filePath);
                } else {
                    onAltFileChanged(filePath);
                }
                success = true;
            }
        } catch (Exception e) {
            SystemUtils.Companion.logException(e);
        }

        return success;
    }

    /**
     * A null or empty path blanks the main image, stores the empty path's name through
     * onFileChanged and returns true; other paths go to loadImage.
     */
    private boolean setImagePath(String filePath) {
        if (filePath != null && !filePath.equals("")) {
            return loadImage(filePath, false);
        } else {
            imageView.setImageResource(android.R.color.transparent);
            onFileChanged("");
            return true;
        }
    }

    /**
     * Picks the main or alternate view by isAlt. An unreadable path hides photo, shows delete and
     * returns false; a readable file that is not a valid image also returns false but changes
     * nothing.
     */
    private boolean loadImage(String filePath, final boolean isAlt) {
        final boolean[] success = {false};
        boolean isFile = FileUtils.isReadableFile(filePath);

        if (isFile) {
            AppCompatImageView imageViewTmp = !isAlt ? imageView : altImageView;
            boolean isImage = BitmapUtils.isValidImage(filePath);

            if (isImage) {
                success[0] = displayImage(imageViewTmp, filePath, isAlt);
            }
        } else {
            photoButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.VISIBLE);
        }

        return success[0];
    }

    @Override
    public void clear() {
        super.clear();
        clearFile();
    }

    /**
     * Blanks both images and resets the buttons to the photo-only state before the base class
     * drops the value and the alternate value, then refreshes the error label.
     */
    @Override
    public void clearFile() {
        imageView.setImageResource(android.R.color.transparent);
        altImageView.setImageResource(android.R.color.transparent);
        imageContainer.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
        drawButton.setVisibility(View.GONE);
        photoButton.setVisibility(View.VISIBLE);

        super.clearFile();
        showFileError();

        // Re-expands the row held in the tag once, after the layout settles from the hidden
        // container.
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
        imageView.setImageResource(android.R.color.transparent);
        altImageView.setImageResource(android.R.color.transparent);
        imageContainer.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
        drawButton.setVisibility(View.GONE);
        photoButton.setVisibility(View.VISIBLE);

        // The base deleteFile also clears fileError, so the error label is hidden unless
        // validation messages remain.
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
        return R.layout.form_multi_image;
    }

    @Override
    protected void init() {
        super.init();

        imageContainer = (RelativeLayout) findViewById(R.id.imageContainer);
        altImageView = (AppCompatImageView) findViewById(R.id.altImage);
        imageView = (AppCompatImageView) findViewById(R.id.image);
        deleteButton = (AppCompatButton) findViewById(R.id.btnDelete);
        photoButton = (AppCompatButton) findViewById(R.id.btnPhoto);
        drawButton = (AppCompatButton) findViewById(R.id.btnDraw);

        // A single empty state set matches every state, giving all three buttons the primary
        // colour.
        ColorStateList colorStateList = new ColorStateList(new int[][]{new int[]{}}, new int[]{FormController.primaryColor});

        deleteButton.setSupportBackgroundTintList(colorStateList);
        photoButton.setSupportBackgroundTintList(colorStateList);
        drawButton.setSupportBackgroundTintList(colorStateList);

        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteFile();
            }
        });
        photoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                makePhoto();
            }
        });
        drawButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startDrawing();
            }
        });
    }

    public void makePhoto() {
        selectFile(4);
    }

    @Override
    public void setAltFile(String altFile) {
        loadAltImage(altFile);
    }

    @Override
    public void setFile(String file) {
        setImagePath(file);
    }

    public void startDrawing() {
        selectFile(5);
    }

    @Override
    protected void update() {
        super.update();
        // The buttons start in the empty state; the loaders below switch them when an image loads
        // or a path is unreadable.
        photoButton.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.GONE);
        drawButton.setVisibility(View.GONE);
        getRowDescriptor().isSigned();
        String altFilePath = getAltFilePath();
        // An empty alternate path counts as no error. Each checkFileError call overwrites
        // fileError, so both results are kept and combined below.
        boolean altError = checkFileError(altFilePath);
        String filePath = getFilePath();
        Value v = getRowDescriptor().getValue();
        String fileName = "";
        if (v != null) {
            fileName = (String) v.getValue();
        }

        boolean error = false;
        // The main path is checked only when a file name is stored, not when filePath is just the
        // base path.
        if (fileName != null && !fileName.equals("")) {
            error = checkFileError(filePath);
        }

        // Example: no alternate file and an unreadable main file give altError false and error
        // true. fileError is then true, so photo is hidden, delete is shown and showFileError
        // shows the message.
        fileError = altError || error;

        if (!fileError) {
            // Without an alternate file only a set main file is shown; with neither the container
            // stays hidden.
            if (altFilePath != null && !altFilePath.equals("")) {
                loadAltImage(altFilePath);
                setImagePath(filePath);
            } else {
                imageContainer.setVisibility(View.GONE);
                if (fileName != null && !fileName.equals("")) {
                    setImagePath(filePath);
                }
            }
        } else {
            photoButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.VISIBLE);
        }

        // Read-only rows lose all three buttons after loading, whatever the loaders showed.
        if (getRowDescriptor().isReadOnly()) {
            deleteButton.setVisibility(View.GONE);
            photoButton.setVisibility(View.GONE);
            drawButton.setVisibility(View.GONE);
        }

        showFileError();
    }
}
