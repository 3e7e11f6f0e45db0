/*
 * Checks the login screen's entry paths: typed credentials, offline reuse of a saved login,
 * fingerprint, Microsoft sign-in, an incoming form link, the about dialog and the update prompt
 * for the sign app. Each test starts its own FormServer on a free port and an application pointed
 * at it. StartHost then starts the launcher, types the fields and signs in. Results are read from
 * the intents the screen starts, from its dialogs and from BaseApplication.formEngine.
 */
package com.welrotix.form.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static com.welrotix.form.testing.StartHost.waitFor;
import static com.welrotix.form.testing.StartHost.signIn;
import static com.welrotix.form.testing.StartHost.type;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.microsoft.identity.client.PublicClientApplication;
import com.welrotix.form.R;
import com.welrotix.form.testing.StartHost;
import com.welrotix.form.ui.helpers.BaseApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.nio.file.Files;

import formserver.FormServer;

/** The start and the sign-in jobs, against the stand-in form server. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private FormServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = FormServer.start(0, new File(FormServer.DEFAULT_STORE));
        app = StartHost.startApplication("http://127.0.0.1:" + server.getPort() + "/");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void signInOpensTheFormListAndSavesTheSession() throws Exception {
        // signIn returns the intent the login screen started after the sign-in succeeded.
        Intent next = signIn(login(), "DEMO", "ana", "secret");

        assertEquals(FormListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("DEMO", BaseApplication.formEngine.getLoginInfo().getLogin());
        // The server gives this account user id 12, the same id the form list tests expect inside
        // generated form names.
        assertEquals("12", BaseApplication.formEngine.getUser().getId());
    }

    @Test
    public void wrongPasswordShowsTheLoginError() throws Exception {
        LoginActivity activity = login();
        type(activity, "DEMO", "ana", "wrong");
        activity.findViewById(R.id.buttonLogin).performClick();

        // ProgressDialog is itself an AlertDialog, so it is skipped; the lambda waits for the
        // first other dialog and takes its message.
        String message = waitFor(() -> {
            android.app.AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
            return shown == null || shown instanceof ProgressDialog ? null : shadowOf(shown).getMessage().toString();
        });
        assertEquals(app.getString(R.string.comm_login_err_login), message);
        // No screen was started, so a failed sign-in keeps the user on the login screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void emptyUserIsMarkedAndNothingIsSent() throws Exception {
        LoginActivity activity = login();
        type(activity, "DEMO", "", "secret");
        activity.findViewById(R.id.buttonLogin).performClick();
        // Idling runs the click's posted work before the checks read the result.
        shadowOf(Looper.getMainLooper()).idle();

        TextInputLayout user = activity.findViewById(R.id.til_user);
        assertEquals(app.getString(R.string.error_user), user.getError().toString());
        // No dialog appeared at all, not even the progress dialog, so no sign-in request was
        // started.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void offlineSignInKeepsTheSavedLogin() throws Exception {
        // A first online sign-in stores the login that the offline path later reuses.
        signIn(login(), "DEMO", "ana", "secret");
        StartHost.setConnected(app, false);

        LoginActivity activity = login();
        type(activity, "DEMO", "ana", "secret");
        activity.findViewById(R.id.buttonLogin).performClick();
        // The offline path asks before going on; checking for the androidx AlertDialog type tells
        // this prompt apart from the progress dialog.
        AlertDialog offline = waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                ? (AlertDialog) ShadowDialog.getLatestDialog() : null);
        offline.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent next = waitFor(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(FormListActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void fingerprintSignsInWithTheSavedLogin() throws Exception {
        signIn(login(), "DEMO", "ana", "secret");
        // Before the login button uses the sensor, fingerprint must be enabled in the engine,
        // declared as a package feature, and backed by detected hardware with one enrolled finger.
        BaseApplication.formEngine.setFingerprint(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);

        LoginActivity activity = login();
        // With fingerprint on, the login button opens the sensor dialog without anything being
        // typed.
        activity.findViewById(R.id.buttonLogin).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().cancel(); // back: the sensor stops listening
        shadowOf(Looper.getMainLooper()).idle();
        // authenticationSucceeds throws IllegalStateException here, which shows that no
        // authentication is pending after the cancel.
        assertThrows(IllegalStateException.class, sensor::authenticationSucceeds);

        activity.findViewById(R.id.buttonLogin).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A second click starts listening again, and this success signs in with the saved login.
        sensor.authenticationSucceeds();

        Intent next = waitFor(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(FormListActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void microsoftSignInMapsTheTokenToItsCompany() throws Exception {
        PublicClientApplication.handInAccount("ana@demo.example", "tenant-demo");
        LoginActivity activity = login();
        activity.findViewById(R.id.button_login_microsoft).performClick();

        Intent next = waitFor(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(FormListActivity.class.getName(), next.getComponent().getClassName());
        // The account's tenant leads to the company login, which no field on screen supplied.
        assertEquals("DEMO", BaseApplication.formEngine.getLoginInfo().getLogin());
    }

    @Test
    public void cancelledMicrosoftSignInHidesTheProgress() throws Exception {
        PublicClientApplication.handInAccount(null, null); // the user cancels the prompt
        LoginActivity activity = login();
        activity.findViewById(R.id.button_login_microsoft).performClick();
        // The progress dialog shows right after the click, before the cancelled result comes back.
        assertTrue(activity.getProgressDialog().isShowing());
        // The lambda waits until the activity drops its progress dialog reference, not merely
        // until the dialog is hidden.
        waitFor(() -> activity.getProgressDialog() == null ? true : null);
    }

    @Test
    public void linkOpensItsFormAfterSignIn() throws Exception {
        // The link carries company, user, password and transaction id as a query string. It is
        // Base64 encoded without line breaks so it stays a single URI parameter.
        String param = "empresa=DEMO&usuario=ana&password=secret&idTransaccion=T500";
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("form://form.forms-vendor.example?param="
                + Base64.encodeToString(param.getBytes("UTF-8"), Base64.NO_WRAP)));
        // Creating the screen from the link is enough: no field is typed and no button is pressed.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, link).setup().get();

        Intent next = waitFor(() -> shadowOf(activity).getNextStartedActivity());
        // The link's transaction leads straight to the form detail screen, not to the form list.
        assertEquals(FormDetailActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aboutDialogShowsTheVersionCallsSupportAndMailsTheDeviceInfo() throws Exception {
        signIn(login(), "DEMO", "ana", "secret"); // writes the device-info file
        LoginActivity activity = login();
        activity.findViewById(R.id.image_info).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog about = ShadowDialog.getLatestDialog();
        TextView version = about.findViewById(R.id.label_info_version);
        // The label resource is formatted with the app's own version name.
        assertEquals(app.getString(R.string.label_info_version, "2.6.14"), version.getText().toString());

        about.findViewById(R.id.button_call).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        // The call button dials the support number directly with ACTION_CALL.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:900000000", call.getDataString());

        about.findViewById(R.id.button_email).performClick();
        // The started intent wraps the mail in its EXTRA_INTENT extra, so the mail intent is read
        // from there.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("soporte@empresa.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Uri attached = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment is shared through the app's file provider, under the path it maps to the
        // external cache directory.
        assertEquals("content://com.welrotix.form.fileprovider/external_cache/DeviceInfo.txt", attached.toString());
        // The file itself is read from the external cache to check that it begins with the company
        // line and then the user line.
        String info = new String(Files.readAllBytes(new File(app.getExternalCacheDir(), "DeviceInfo.txt").toPath()), "UTF-8");
        assertTrue(info, info.startsWith("Empresa: Demo Company\nUsuario: "));
    }

    @Test
    public void oldSignAppIsSentToTheStoreForAnUpdate() throws Exception {
        // A package with the sign app's name and version code 5000 is installed, which is enough
        // for the login screen to ask for an update as it starts.
        PackageInfo sign = new PackageInfo();
        sign.packageName = "com.welrotix.sign";
        sign.applicationInfo = new ApplicationInfo();
        sign.applicationInfo.packageName = sign.packageName;
        sign.setLongVersionCode(5000);
        shadowOf(app.getPackageManager()).installPackage(sign);

        LoginActivity activity = login();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.ask_for_update_sign),
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        // Accepting the prompt starts the store intent once the main looper runs.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.vending", store.getPackage());
        // The store page is chosen by the sign app's package, passed in the id query parameter.
        assertEquals("com.welrotix.sign", store.getData().getQueryParameter("id"));
    }

    private LoginActivity login() throws Exception {
        // The launcher activity in this app is the login screen, hence the cast.
        return (LoginActivity) StartHost.startLauncher(app);
    }
}
