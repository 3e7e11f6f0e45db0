/*
 * Shared base for the app's screens. On creation each screen records itself as the current
 * activity (except DummyPushActivity), stamps the last-activity time, checks GPS, registers
 * broadcast receivers once per process, opens the shared database, reloads the form engine and
 * loads the company color and logo. Subclasses call checkPermissionsAndStart, which either runs
 * startScreen at once or asks for the missing permissions; the answer comes back through
 * onRequestPermissionsResult, which starts the screen or shows an error. Static fields here and in
 * BaseApplication decide kiosk mode, which returnToFormList and openPendingForm act on.
 */
package com.welrotix.form.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.welrotix.form.R;
import com.welrotix.form.db.DatabaseManager;
import com.welrotix.form.db.FormTable;
import com.welrotix.form.services.FormReceiver;
import com.welrotix.form.ui.helpers.BaseApplication;
import com.welrotix.utilities.SystemUtils;

import app.repository.FormDatabaseHelper;
import messages.Dialogable;
import messages.Dialogger;
import receivers.PushReceiver;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The Dialogable and message methods below all forward to messageHelper, which is built at the end
 * of onCreate, so none of them may run before that.
 */
public abstract class BaseActivity extends AppCompatActivity implements Dialogable {

    /**
     * Static and shared by all screens; the template screen sets it to null before it leaves for a
     * list or a form.
     */
    public static String currentTitle;

    public static int lastListState = -1;

    public static String lastFormId;

    /**
     * The transaction id of a form that a link asked to open once the sign-in is done.
     */
    public static String pendingFormId;

    /**
     * Written by checkGpsAvailable in every onCreate. When true, location permission is both
     * requested and required for permissionsGranted.
     */
    public static boolean gpsEnabled = false;

    /**
     * Set by a field initializer, so it is this activity; used for system services, intents and
     * the Dialogger.
     */
    protected Context context = this;

    protected FormDatabaseHelper dbHelper;

    protected SQLiteDatabase database;

    /**
     * Recomputed by checkPermissionsState each time before it is read.
     */
    protected boolean permissionsGranted = false;

    protected boolean syncPending = false;

    /**
     * Both this and userBitmap are refreshed by loadUserSettings in onCreate, onResume and
     * prepareScreen.
     */
    protected int primaryColor;

    protected Bitmap userBitmap;

    protected Dialogger messageHelper;

    /**
     * Static, so receivers are registered once per process, on the application context, which
     * outlives the first activity created.
     */
    private static boolean receiversRegistered = false;

    /**
     * Set in onCreate and onResume by every BaseActivity except DummyPushActivity; getInstance,
     * the is...Active checks and returnToFormList read it.
     */
    private static BaseActivity currentActivity;

    /**
     * Asks only for permissions not yet granted, from the same set checkPermissionsState tests.
     * For example, on a device with no telephony, with the camera granted and storage not, only
     * READ_EXTERNAL_STORAGE is requested.
     */
    private void requestPermissions() {
        List<String> permissionList = new ArrayList<>();

        // photo permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.CAMERA);
        }

        // phone calls
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int phoneType = manager.getPhoneType();

        boolean phoneTypeDefined = phoneType != TelephonyManager.PHONE_TYPE_NONE;

        if (phoneTypeDefined) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.CALL_PHONE);
            }

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.READ_PHONE_STATE);
            }
        }

        // reading external files
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        // location
        if (gpsEnabled && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        // ask the user
        String[] permissions = permissionList.toArray(new String[0]);

        // With nothing missing no request is made, so no result callback follows; the code 255 is
        // the one onRequestPermissionsResult matches.
        if (permissions.length > 0) {
            ActivityCompat.requestPermissions(this, permissions, 255);
        }
    }

    private void showPermissionError() {
        String errorText = getString(R.string.error_permissions);

        messageHelper.showMessage(errorText);
    }

    /**
     * Static, so any context can show it, not only a BaseActivity.
     */
    public static void showToast(Context context, int stringId) {
        Toast.makeText(context, stringId, Toast.LENGTH_SHORT).show();
    }

    /**
     * GPS counts only when the hardware feature exists and the GPS provider is switched on; with
     * GPS turned off gpsEnabled ends false and location is neither requested nor required.
     */
    private void checkGpsAvailable() {
        gpsEnabled = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);

        if (gpsEnabled) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            boolean gpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            if (!gpsProviderEnabled) {
                gpsEnabled = false;
            }
        }
    }

    /**
     * permissionsGranted ends true only if every permission in the set requestPermissions uses is
     * granted. For example, on a phone with all granted but CALL_PHONE, the result is false.
     */
    private void checkPermissionsState() {
        // external storage
        boolean storageOk = (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int phoneType = manager.getPhoneType();

        if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
            // phone state
            boolean phoneStateOk = (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);

            // phone calls
            boolean callPhoneOk = (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED);

            // camera
            boolean cameraOk = (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);

            permissionsGranted = storageOk && phoneStateOk && callPhoneOk && cameraOk;
        } else {
            boolean cameraOk = (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);

            permissionsGranted = storageOk && cameraOk;
        }

        // location
        if (gpsEnabled) {
            boolean locationOk = (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);

            // The AND keeps an earlier false, so location can only narrow the result.
            permissionsGranted = permissionsGranted && locationOk;
        }
    }

    /**
     * Both receivers go on the application context, so they outlive this activity; the flag is set
     * only after both registrations, and later activities skip the block.
     */
    private void registerReceivers() {
        if (!receiversRegistered) {
            SystemUtils.Companion.logMessage("Registrando FormReceiver");

            // custom filter
            IntentFilter filter = new IntentFilter("com.welrotix.form.OrderedBroadcast");

            // custom receiver
            FormReceiver receiver = new FormReceiver();

            // Exported: the sign app (com.welrotix.sign) answers with this broadcast from its own package.
            ContextCompat.registerReceiver(getApplicationContext(), receiver, filter, ContextCompat.RECEIVER_EXPORTED);

            // Push notifications receiver
            PushReceiver pushReceiver = new PushReceiver();

            // Not exported, so only broadcasts from inside this app reach PushReceiver.
            ContextCompat.registerReceiver(getApplicationContext(), pushReceiver, new IntentFilter("push action from"), ContextCompat.RECEIVER_NOT_EXPORTED);

            SystemUtils.Companion.logMessage("FormReceiver registrado");

            receiversRegistered = true;
        }
    }

    /**
     * Returns null until a non-dummy activity has been created.
     */
    public static BaseActivity getInstance() {
        return currentActivity;
    }

    /**
     * True only when a real id is stored, so isKioskMode and openPendingForm act only on a pushed
     * form.
     */
    public static boolean hasPushFormToOpen() {
        // A null id and the placeholder "dummy" both count as no form to open.
        if (BaseApplication.pushFormIdToOpen == null || BaseApplication.pushFormIdToOpen.equals("dummy")) {
            return false;
        }

        return true;
    }

    public static boolean isFormScreenActive() {
        return isFormDetailScreen(getInstance());
    }

    public static boolean isFormDetailScreen(Activity activity) {
        if (activity == null) {
            return false;
        }

        return activity instanceof BarcodeActivity || activity instanceof CameraActivity || activity instanceof DrawActivity ||
            activity instanceof ImageViewActivity || activity instanceof DrawingActivity || activity instanceof SynchronizedFormDetailActivity ||
            activity instanceof FormDetailActivity;
    }

    public static boolean isFormListActive() {
        return isFormListScreen(getInstance());
    }

    /**
     * Null fails instanceof and gives false. The check reads the static
     * FormListActivity.listState, so it depends on the list's current state, 7, and not on the
     * intent the list was started with.
     */
    public static boolean isFormListScreen(Activity activity) {
        return activity instanceof FormListActivity && FormListActivity.listState == 7;
    }

    public static boolean isLoginActive() {
        return isLoginScreen(getInstance());
    }

    public static boolean isLoginScreen(Activity activity) {
        // The short-circuit avoids reading getCompanyProperties when no pushed form is pending.
        return activity != null ? activity instanceof LoginActivity : false;
    }

    public static boolean isKioskMode() {
        // Kiosk behavior needs a pushed form to open first; after that either the kiosk setting or pushRedirectPending
        // turns it on.
        return hasPushFormToOpen() && (BaseApplication.formEngine.getCompanyProperties().isKioskMode() || BaseApplication.pushRedirectPending);
    }

    protected void loadUserSettings() {
        primaryColor = BaseApplication.formEngine.getCompanyColor();

        userBitmap = BaseApplication.formEngine.getCompanyLogo();
    }

    /**
     * Reloads the session and the user settings, for a screen that acts on a message received
     * while the app ran.
     */
    protected void prepareScreen() {
        BaseApplication.formEngine.reload();

        loadUserSettings();
    }

    /**
     * Every direct TextView child of the toolbar scrolls; setSelected is needed because a marquee
     * runs only on a selected or focused view, and -1 repeats it with no end.
     */
    protected void marqueeToolbarTitles(Toolbar toolbar) {
        for (int position = 0; position < toolbar.getChildCount(); position++) {
            View child = toolbar.getChildAt(position);

            if (child instanceof TextView) {
                TextView textView = (TextView) child;
                textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                textView.setSelected(true);
                textView.setMarqueeRepeatLimit(-1);
            }
        }
    }

    public void showMessage(String message) {
        messageHelper.showMessage(message);
    }

    public void showMessageWithTitle(String title, String message) {
        messageHelper.showTitledMessage(title, message);
    }

    @Override
    public void showUntitledMessage(String message) {
        // Sends an empty title, so the message shows as untitled.
        showMessageWithTitle("", message);
    }

    /**
     * Runs only once permissions are granted, either from checkPermissionsAndStart or from the
     * permission result.
     */
    protected abstract void startScreen();

    @Override
    public ProgressDialog getProgressDialog() {
        return messageHelper.getProgressDialog();
    }

    public void returnToFormList() {
        // No redirect happens when there is no current activity, or it is already the list in
        // state 7, a form screen, or login. In those cases only pushRedirectPending is cleared.
        boolean invalidKioskActivity = (currentActivity == null) || isFormListActive() || isFormScreenActive() || isLoginActive();

        if (invalidKioskActivity) {
            BaseApplication.pushRedirectPending = false;
        } else {
            // intent to form list
            Intent adminIntent = new Intent(context, FormListActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses a FormListActivity already on the stack and closes
            // the activities above it instead of stacking a new list.
            adminIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // 7 is the same value isFormListScreen checks for the form list.
            adminIntent.putExtra("list_state", 7);

            // launch
            startActivity(adminIntent);
        }
    }

    @Override
    public void showAlert(String title, String message) {
        messageHelper.showAlert(title, message);
    }

    /**
     * Checks first, so a screen whose permissions are already granted starts without any prompt.
     */
    protected void checkPermissionsAndStart() {
        // check permissions
        checkPermissionsState();

        if (!permissionsGranted) {
            // ask for permissions
            requestPermissions();
        } else {
            // start
            startScreen();
        }
    }

    public abstract void redirectIfKiosk();

    public BaseActivity getCurrentActivity() {
        return currentActivity;
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SystemUtils.Companion.logDefault();

        // DummyPushActivity never becomes currentActivity, so the is...Active checks keep
        // reporting the last real screen.
        boolean isDummyActivity = this instanceof DummyPushActivity;

        if (!isDummyActivity) {
            currentActivity = BaseActivity.this;
        }

        // last activity date
        BaseApplication.lastActivityDate = new Date();

        // GPS is checked before any permission check, since both permission methods read
        // gpsEnabled.
        checkGpsAvailable();

        registerReceivers();

        // init database
        initDatabase();

        BaseApplication.formEngine.reload();

        // local data
        loadUserSettings();

        // Keeps a helper set earlier; dialogs only work from here on.
        if (messageHelper == null) {
            messageHelper = new Dialogger(context);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // The toolbar home button acts like the back key, which subclasses can override.
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the code used by requestPermissions is handled; any other returns at once.
        switch (requestCode) {
            case 255:
                // Check for permissions
                checkPermissionsState();

                if (!permissionsGranted) {
                    showPermissionError();
                } else {
                    startScreen();
                }
                break;

            default:
                return;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        SystemUtils.Companion.logDefault();

        boolean isDummyActivity = this instanceof DummyPushActivity;

        if (!isDummyActivity) {
            currentActivity = BaseActivity.this;
        }

        // last activity date
        BaseApplication.lastActivityDate = new Date();

        // release dialog
        hideProgressDialog();

        // reload local data
        loadUserSettings();
    }

    /**
     * The helper is created once per activity, but DatabaseManager is initialized with it and
     * opened on every call; database then holds the manager's shared connection.
     */
    public void initDatabase() {
        if (dbHelper == null) {
            dbHelper = new FormDatabaseHelper(context);
        }

        DatabaseManager.initializeInstance(dbHelper);
        DatabaseManager.getInstance().openDatabase();

        database = DatabaseManager.getInstance().getDatabase();
    }

    @Override
    public void hideProgressDialog() {
        messageHelper.hideProgressDialog();
    }

    @Override
    public void showProgressDialog(String message) {
        messageHelper.showProgressDialog(message);
    }

    /**
     * Finishes this screen first, then CLEAR_TOP closes any activities above an existing
     * LoginActivity.
     */
    public void redirectToLogin() {
        finish();

        Intent mainIntent = new Intent(BaseActivity.this, LoginActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainIntent);
    }

    /**
     * Acts only in kiosk mode, and opens the form only if one with the pushFormIdToOpen id exists.
     */
    protected void openPendingForm() {
        if (isKioskMode()) {
            // check if there is one
            if (FormTable.getForm(database, BaseApplication.pushFormIdToOpen) != null) {
                // launch
                Intent detailIntent = new Intent(context, FormDetailActivity.class);
                // Uses the "formId" key, as onTemplateAction does for FormDetailActivity.
                detailIntent.putExtra("formId", BaseApplication.pushFormIdToOpen);

                startActivity(detailIntent);
            }

            // Cleared whether or not a form was opened. After this hasPushFormToOpen is false, so kiosk
            // mode ends and the pending form is opened at most once.
            BaseApplication.pushRedirectPending = false;
            BaseApplication.pushFormIdToOpen = null;
        }
    }
}
