/*
 * Takes one photo through the embedded CameraFragment and returns the path of the JPEG it wrote.
 * readIntentExtras needs a non-empty formId; without it the screen finishes cancelled, and with it
 * a fresh JPEG path is prepared in filePath. The photo button disables itself and asks the
 * fragment for a picture, and the fragment answers through PictureListener with either
 * onPictureCaptured or onCancel, both of which finish the activity. formId and filePath are saved
 * across recreation, and each onResume applies the kiosk redirect.
 */
package com.welrotix.form.ui.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.welrotix.form.R;
import com.welrotix.form.ui.fragments.CameraFragment;
import com.welrotix.form.ui.helpers.BaseApplication;
import com.welrotix.utilities.SystemUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import capture.PictureListener;
import app.util.FormStorage;
import app.util.ImageUtils;

public class CameraActivity extends BaseActivity implements PictureListener {
    private String formId;
    private String filePath;

    private AppCompatImageView photoButton;
    private View buttonBackground;
    private CameraFragment cameraFragment;

    /**
     * The parent folders are created so that the FileOutputStream opened in onPictureCaptured can
     * create the file; only the path part of the file URI is kept.
     */
    private void createImageFile() {
        File photoFile = FormStorage.Companion.newJpgFile();
        photoFile.getParentFile().mkdirs();
        filePath = Uri.fromFile(photoFile).getPath();
    }

    @Override
    protected void startScreen() {
        readIntentExtras();
        bindViews();
        applyStatusBarStyle();
        bindListeners();
    }

    protected void applyStatusBarStyle() {
        // A 53 percent alpha version of primaryColor becomes the translucent strip behind the
        // photo button.
        int colorAlpha = ImageUtils.colorWithAlphaPercent(context, primaryColor, 53);
        int statusBarColor = ImageUtils.darkenColor(context, primaryColor);
        ImageUtils.createColorStateList(primaryColor);

        getWindow().setStatusBarColor(statusBarColor);
        buttonBackground.setBackground(new ColorDrawable(colorAlpha));

        ImageUtils.tintOverflowButton(this, ContextCompat.getColor(context, R.color.white));
    }

    /**
     * Restoring filePath makes a capture after recreation write to the path that was saved, and a
     * missing formId only records RESULT_CANCELED.
     */
    protected void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            try {
                this.formId = savedInstanceState.getString("formId");
            } catch (Exception e) {
                SystemUtils.Companion.logWithThrowable("Request Form Id", e);
            }

            try {
                this.filePath = savedInstanceState.getString("filePath");
            } catch (Exception e) {
                SystemUtils.Companion.logWithThrowable("Response File Path", e);
            }
        }

        if (formId == null || formId.equals("")) {
            setResult(RESULT_CANCELED);
        }
    }

    protected void bindViews() {
        cameraFragment = (CameraFragment) getFragmentManager().findFragmentById(R.id.camera_fragment);
        buttonBackground = findViewById(R.id.button_photo_background);
        photoButton = (AppCompatImageView) findViewById(R.id.button_photo);
    }

    protected void readIntentExtras() {
        Bundle extras = getIntent().getExtras();

        try {
            this.formId = extras.getString("formId");
        } catch (Exception e) {
            SystemUtils.Companion.logThrowable(e);
        }

        // Without a formId the screen closes cancelled; otherwise the output file path is prepared.
        if (formId == null || formId.equals("")) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            createImageFile();
        }
    }

    protected void bindListeners() {
        // The clicked view is passed on so that takePicture can disable that button.
        photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture(v);
            }
        });
    }

    @Override
    public void onCancel() {
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    @Override
    public void redirectIfKiosk() {
        // A formId listed for closing, or kiosk mode, ends the screen with result code 8 unless
        // pushRedirectPending is set.
        boolean isKioskMode = BaseApplication.pushFormIdsToClose.contains(formId) || isKioskMode();
        if (isKioskMode && !BaseApplication.pushRedirectPending) {
            setResult(8);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        checkPermissionsAndStart();

        restoreState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        redirectIfKiosk();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // An empty or null filePath is left out, so restoreState then reads null for it.
        if (filePath != null && !filePath.equals("")) {
            outState.putString("filePath", filePath);
        }
        outState.putString("formId", formId);

        super.onSaveInstanceState(outState);
    }

    /**
     * The bitmap is written as a JPEG at quality 90 to the prepared filePath. On success it is
     * recycled, and the result is RESULT_OK carrying "filePath". On an IOException the result is
     * code 5, with no extras.
     */
    @Override
    public void onPictureCaptured(Bitmap bitmap) {
        File photoFile = new File(filePath);
        boolean successful = false;
        try {
            FileOutputStream streamFile = new FileOutputStream(photoFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, streamFile);
            successful = true;
        } catch (IOException e) {
        }

        Intent resultData = new Intent();
        int resultCode = 5;
        if (successful) {
            bitmap.recycle();
            resultData.putExtra("filePath", filePath);
            resultCode = RESULT_OK;
        }

        setResult(resultCode, resultData);
        finish();
    }

    public void takePicture(View v) {
        // This activity never re-enables the button, so a second tap cannot start another capture;
        // both PictureListener callbacks finish the activity.
        v.setEnabled(false);
        cameraFragment.takePicture();
    }
}
