/*
 * Scans one barcode with the back camera and hands it back to the calling screen. onCreate sets
 * the layout, calls BaseActivity's checkPermissionsAndStart and then restoreState, while the
 * startScreen override reads formId from the intent, binds the preview view, colours the status
 * bar and builds the camera feed with its barcode detector. onResume either starts that feed in
 * the preview or applies the push/kiosk redirect, onPause stops the preview and onDestroy releases
 * it. On the first reported barcode the activity plays the notification sound, returns the barcode
 * under the "barcode" extra with RESULT_OK and finishes; formId is kept across recreation under
 * "formId".
 */
package com.welrotix.form.ui.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.welrotix.form.R;
import com.welrotix.form.ui.helpers.BaseApplication;
import com.welrotix.form.ui.helpers.camera.CameraSourcePreview;
import com.welrotix.utilities.SystemUtils;

import java.io.IOException;

import camera.CameraFeed;
import detection.TrackerProcessor;
import scanner.BarcodeGraphic;
import scanner.BarcodeTrackerFactory;
import app.util.ImageUtils;
import vision.BarcodeParcel;
import vision.BarcodeReader;

public class BarcodeActivity extends BaseActivity implements BarcodeGraphic.BarcodeListener {
    private CameraSourcePreview preview;
    private String formId;
    /**
     * Stays null until createCameraSource runs, and is set back to null when starting the preview
     * fails, so later onResume calls skip the start.
     */
    private CameraFeed cameraSource;

    /**
     * Builds the detector, routes its results through a tracker processor whose factory receives
     * this activity as its BarcodeListener, and then wraps it in a CameraFeed. A non-operational
     * detector only causes logging and an optional toast; the feed is still built.
     */
    @SuppressLint("InlinedApi")
    private void createCameraSource() {
        Context context = getApplicationContext();
        BarcodeReader detector = new BarcodeReader.Builder(context).build();

        BarcodeTrackerFactory barcodeFactory = new BarcodeTrackerFactory(this);
        detector.setProcessor(new TrackerProcessor.Builder<>(barcodeFactory).build());

        if (!detector.isOperational()) {
            SystemUtils.Companion.logMessage("Detector dependencies are not yet available.");

            // Warn the user when the device is low on storage.
            IntentFilter lowStorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // Passing a null receiver returns the current sticky broadcast without registering
            // anything, so a non-null result means the low-storage condition is in effect right
            // now.
            boolean hasLowStorage = registerReceiver(null, lowStorageFilter) != null;

            if (hasLowStorage) {
                Toast.makeText(this, R.string.eror_low_storage, Toast.LENGTH_LONG).show();
                SystemUtils.Companion.logMessage(getString(R.string.eror_low_storage));
            }
        }

        // The preview is sized to the display.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // These are requested settings: preview size equal to the display in pixels (for example
        // 1080 by 2340), 30 frames per second, continuous-picture focus and no flash mode.
        cameraSource = new CameraFeed.Builder(getApplicationContext(), detector)
                .setFacing(Camera.CameraInfo.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(metrics.widthPixels, metrics.heightPixels)
                .setRequestedFps(30.0f)
                .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
                .setFlashMode(null)
                .build();
    }

    private void startCameraSource() throws SecurityException {
        // Offer a fix when the required services are unavailable.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                getApplicationContext());
        if (code != ConnectionResult.SUCCESS) {
            // The dialog uses request code 9001 and does not stop the method; the camera start
            // below is still attempted.
            GoogleApiAvailability.getInstance().getErrorDialog(this, code, 9001).show();
        }

        if (cameraSource != null) {
            try {
                preview.start(cameraSource);
            } catch (IOException | RuntimeException e) {
                SystemUtils.Companion.logWithThrowable("Unable to start camera source.", e);
                // The feed is released and dropped so that a later onResume does not retry with a
                // feed that already failed.
                cameraSource.release();
                cameraSource = null;
            }
        }
    }

    @Override
    protected void startScreen() {
        // formId must be read first, because the redirect check in onResume compares against it.
        readIntentExtras();
        bindPreview();
        applyStatusBarStyle();
        setupCamera();
    }

    @Override
    public void onBarcodeDetected(BarcodeParcel barcode) {
        // A failure to play the sound is only logged, so the barcode is still returned.
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
            r.play();
        } catch (Exception e) {
            SystemUtils.Companion.logThrowable(e);
        }

        Intent data = new Intent();
        data.putExtra("barcode", barcode);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Only the darkened primaryColor reaches the window, as the status bar colour, and the
     * overflow button is tinted white.
     */
    protected void applyStatusBarStyle() {
        ImageUtils.colorWithAlphaPercent(context, primaryColor, 53);
        int statusBarColor = ImageUtils.darkenColor(context, primaryColor);
        ImageUtils.createColorStateList(primaryColor);

        getWindow().setStatusBarColor(statusBarColor);

        ImageUtils.tintOverflowButton(this, ContextCompat.getColor(context, R.color.white));
    }

    /**
     * A missing formId only records RESULT_CANCELED; the activity stays open, and a later
     * setResult, such as the one made after a scan, replaces it.
     */
    protected void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            try {
                this.formId = savedInstanceState.getString("formId");
            } catch (Exception e) {
                SystemUtils.Companion.logWithThrowable("Request Form Id", e);
            }
        }

        if (formId == null || formId.equals("")) {
            setResult(RESULT_CANCELED);
        }
    }

    protected void bindPreview() {
        preview = (CameraSourcePreview) findViewById(R.id.preview);
    }

    protected void readIntentExtras() {
        Bundle extras = getIntent().getExtras();

        try {
            // Null extras throw here, the exception is logged, and formId stays null, which leads
            // to the cancelled result below.
            this.formId = extras.getString("formId");
        } catch (Exception e) {
            SystemUtils.Companion.logThrowable(e);
        }

        if (formId == null || formId.equals("")) {
            setResult(RESULT_CANCELED);
        }
    }

    protected void setupCamera() {
        createCameraSource();
    }

    @Override
    public void redirectIfKiosk() {
        // When kiosk mode applies, the activity finishes with result code 8, except while pushRedirectPending is set.
        boolean isKioskMode = BaseApplication.pushFormIdsToClose.contains(formId) || isKioskMode();
        if (isKioskMode && !BaseApplication.pushRedirectPending) {
            setResult(8);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode);
        checkPermissionsAndStart();

        // restoreState runs after checkPermissionsAndStart returns, so a saved formId, when
        // present, is applied after that call.
        restoreState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (preview != null) {
            preview.release();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (preview != null) {
            preview.stop();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The camera starts only in the else branch. With pushRedirectPending a kiosk match keeps the activity
        // open but leaves the camera off.
        if (BaseApplication.pushFormIdsToClose.contains(formId) || (BaseApplication.pushFormIdToOpen != null && !BaseApplication.pushFormIdToOpen.equals(formId) && BaseApplication.formEngine.getCompanyProperties().isKioskMode())) {
            redirectIfKiosk();
        } else {
            startCameraSource();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("formId", formId);
        super.onSaveInstanceState(outState);
    }
}
