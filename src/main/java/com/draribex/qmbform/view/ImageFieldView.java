/*
 * Form row that previews an image file and lets the user take a photo, open the file or remove it.
 * A path arrives through setFile or, in update, from getFilePath; refreshImage checks that it is a
 * readable image, and showImage decodes a scaled bitmap, reveals the preview and remove button and
 * reports the path through onFileChanged. Clearing or deleting hides both views, defers to the
 * base class, shows the file error and, after the next layout, re-expands the SectionLineView held
 * in this view's tag.
 */
package com.draribex.qmbform.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;

import com.welrotix.utilities.SystemUtils;

import com.draribex.qmbform.descriptor.RowDescriptor;
import app.util.BitmapUtils;
import app.util.FileUtils;
import com.draribex.qmbform.FormController;
import com.welrotix.form.R;

public class ImageFieldView extends BaseFileFormView  {

    private static final String TAG = ImageFieldView.class.getSimpleName();

    private AppCompatImageView imageView;
    private AppCompatButton removeButton;
    private AppCompatButton photoButton;
    public ImageFieldView(@NonNull Context context, RowDescriptor rowDescriptor) {
        super(context, rowDescriptor);
    }

    /**
     * Decodes at most screen width by 224 dp, so large photos are sampled down instead of loaded
     * at full size; on a null bitmap or an exception the views and stored file stay as they were.
     */
    private void showImage(String fullPathName) {
        try {
            int calcHeight = BitmapUtils.dpToPx(224.0F, context);
            Bitmap bmp = BitmapUtils.decodeSampledBitmap(fullPathName, Resources.getSystem().getDisplayMetrics().widthPixels, calcHeight);
            if (bmp != null) {
                imageView.setImageBitmap(bmp);
                removeButton.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.VISIBLE);
                // Reached only once a bitmap is on screen, so listeners hear only of paths that
                // decoded.
                onFileChanged(fullPathName);
            }
        } catch (Exception ex) {
            SystemUtils.Companion.logException(ex);
        }
    }

    private void refreshImage(String fullPathName) {
        // An unreadable path shows the remove button so the user can drop the stored reference; a
        // readable file that is not an image changes nothing.
        if (FileUtils.isReadableFile(fullPathName)) {
            final boolean isImage = BitmapUtils.isValidImage(fullPathName);
            if (isImage) {
                showImage(fullPathName);
                return;
            }
        }
        else {
            removeButton.setVisibility(View.VISIBLE);
        }

    }
    @Override
    public void clear() {
        super.clear();
        // Shares clearFile's hiding and re-expansion, after the base class has cleared its own
        // state.
        clearFile();
    }

    @Override
    public void clearFile() {
        // Views are hidden before the base class clears the file and the error is shown after, so
        // the error reflects the now-empty field.
        imageView.setVisibility(View.GONE);
        removeButton.setVisibility(View.GONE);
        super.clearFile();
        showFileError();
        // once laid out again, re-expand the row and stop listening
        addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The tag must be a SectionLineView or null; any other tag type throws
                // ClassCastException.
                SectionLineView r = (SectionLineView)getTag();
                if (r!=null) {
                    r.initExpandableLayout();
                    r.setExpanded(true);
                }
                // Removing itself makes the listener one-shot; without it every later layout would
                // re-expand the row again.
                removeOnLayoutChangeListener(this);
            }
        });
    }

    @Override
    public void deleteFile() {
        imageView.setVisibility(View.GONE);
        removeButton.setVisibility(View.GONE);
        // Same sequence as clearFile but through the base delete.
        super.deleteFile();
        showFileError();
        // once laid out again, re-expand the row and stop listening
        addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Same tag rule as in clearFile: only a SectionLineView or null may be stored
                // there.
                SectionLineView r = (SectionLineView)getTag();
                if (r!=null) {
                    r.initExpandableLayout();
                    r.setExpanded(true);
                }
                removeOnLayoutChangeListener(this);
            }
        });
    }

    @Override
    protected int getResource() {
        return R.layout.image_field;
    }

    @Override
    protected void init() {
        super.init();

        imageView = findViewById(R.id.imagePreview);
        removeButton = findViewById(R.id.removeButton);
        photoButton = findViewById(R.id.photoButton);

        // One colour for every state, applied to both action buttons.
        ColorStateList buttonTint = new ColorStateList(
                new int[][]{
                        new int[]{}
                },
                new int[]{
                        FormController.primaryColor
                }
        );
        removeButton.setSupportBackgroundTintList(buttonTint);
        photoButton.setSupportBackgroundTintList(buttonTint);
        // Tapping the preview opens the file, the remove button deletes it and the photo button
        // starts a capture.
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openFile();
            }
        });


        removeButton.setOnClickListener(new OnClickListener() {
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
    }

    public void makePhoto() {
        selectFile(0);
    }


    @Override
    public void setAltFile(String altFullPathName) {
        //do nothing
    }

    @Override
    public void setFile(String fullPathName) {
        // Goes through the same readability and image checks as update, so an invalid path never
        // reaches showImage.
        refreshImage(fullPathName);
    }

    @Override
    protected void update() {
        super.update();
        // Hidden first so that refreshImage is the only thing that can show it again for the
        // current path.
        removeButton.setVisibility(View.GONE);
        String fullPathName = getFilePath();
        checkFileError(fullPathName);
        // Null and empty paths both mean no file: the preview is hidden without touching the disk.
        if (fullPathName==null || fullPathName.equals("")) {
            imageView.setVisibility(GONE);

        }
        else {
            refreshImage(fullPathName);
        }
        // Checked after refreshImage so a disabled row hides both buttons even when a readable
        // path showed the remove button.
        if (getRowDescriptor().isDisabled()) {
            removeButton.setVisibility(View.GONE);
            photoButton.setVisibility(View.GONE);
        }
        // checkFileError ran on the raw path before any view changes; the error is displayed last,
        // once visibility is settled.
        showFileError();
    }

}
