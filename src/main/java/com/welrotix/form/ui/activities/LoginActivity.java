/*
 * Drives sign-in in four ways: typed credentials, a fingerprint dialog, a Microsoft account
 * through MSAL, and an automatic login from a deep link whose base64 "param" carries company,
 * user, password and a transaction id. Every route ends in startLoginRequest, and its listener
 * callbacks then either save the session, sync and navigate, or show an error or an offer to log
 * in offline. The static BaseActivity.pendingFormId carries the deep link's transaction id across
 * the asynchronous login and sync, so openNextScreen can open that form directly. Every route
 * other than the deep link clears it first. Screen setup runs through startScreen, which onResume
 * calls once permissionsGranted is set.
 */
package com.welrotix.form.ui.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.percentlayout.widget.PercentRelativeLayout;

import com.google.android.material.textfield.TextInputLayout;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.SingleAccountPublicClientApplication;
import com.welrotix.form.R;
import com.welrotix.form.comm.helpers.tasks.GetCompanyInfoTask;
import com.welrotix.form.comm.helpers.tasks.SyncTask;
import com.welrotix.form.db.DatabaseManager;
import com.welrotix.form.db.FormTable;
import com.welrotix.form.model.CompanyProperties;
import com.welrotix.form.model.Form;
import com.welrotix.form.model.LoginInfo;
import com.welrotix.form.model.User;
import com.welrotix.form.ui.helpers.BaseApplication;
import com.welrotix.utilities.SystemUtils;

import app.dialog.AboutDialogFragment;
import app.dialog.FingerprintDialogFragment;

import listeners.GetCompanyInfoCallback;
import listeners.LoginListener;
import listeners.SyncListener;

import senders.StateChangeSender;

import app.util.AuthConfig;
import app.util.FormStorage;
import app.util.ImageUtils;
import app.util.MsalExtensions;
import app.util.SignInCallback;
import app.util.SingleAccountListener;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Passes itself as both the LoginListener and the SyncListener for its own requests, so results
 * come back through onLoginSuccess, onLoginResult, the error methods and onSyncFinished.
 */
public class LoginActivity extends BaseActivity implements LoginListener, SyncListener {
    private static final String TAG = LoginActivity.class.getSimpleName();
    private ImageView logoImage, appLogoImage;
    private TextInputLayout loginLayout, userLayout, passwordLayout;
    private AppCompatEditText loginText, userText, passwordText;
    private AppCompatTextView fingerprintButton, credentialsButton;
    private PercentRelativeLayout fingerprintLayout;
    private AppCompatButton loginButton;
    private AppCompatImageView infoImage;
    private AppCompatImageView microsoftLoginImage;
    /**
     * Saved login info, loaded in loadSessionState. It prefills the fields, feeds retryLastLogin,
     * and onLoginResult compares its password with the password of a failed attempt.
     */
    private LoginInfo loginInfo;
    private View mainLayout;
    /**
     * User of the saved session, read before a login. onLoginSuccess treats it as the previous
     * user and removes that user's data if the session user changes, and onLoginResult checks its
     * id.
     */
    private User user;
    /**
     * True while fingerprint mode is selected. onLoginClicked then opens the fingerprint dialog
     * instead of reading the fields.
     */
    private boolean fingerprintLogin = false;

    // region onCreate → lógica → onResume → listeners
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Siempre limpiar formId pendiente al entrar al login
        BaseActivity.pendingFormId = null;
        // Close if re-launched via MAIN/LAUNCHER while not the task root
        if (getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && Intent.ACTION_MAIN.equals(getIntent().getAction())
                && !isTaskRoot()) {
            // Finishing here stops a second login screen from stacking when the launcher reopens a
            // task that already has this screen. The return skips setContentView for the finishing
            // instance.
            finish();
            return;
        }
        setContentView(R.layout.activity_login);
        // The layout must be set before checkPermissionsAndStart, because startScreen binds its
        // views from it.
        checkPermissionsAndStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // startScreen runs on every resume, so the fields are reset from the saved session, and
        // any typed password is cleared, each time the screen comes back.
        if (permissionsGranted) startScreen();
        // The update prompt is checked on every resume, whether or not permissions are granted.
        showUpdateDialog();
    }

    private void showUpdateDialog() {
        // getVersion is called with the argument 3. A result of 0 or less skips the prompt. Any
        // value below 5100, for example 5000, opens a dialog that cannot be cancelled and whose
        // only button leads to the store.
        long currentVersion = SystemUtils.Companion.getVersion(context, 3);
        if (currentVersion > 0 && currentVersion < 5100L) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppTheme_Dialog);
            builder.setMessage(getString(R.string.ask_for_update_sign))
                    .setCancelable(false)
                    .setPositiveButton(R.string.button_update, (dialogInterface, which) -> openStoreForUpdate(dialogInterface, which));
            builder.create();
            builder.show();
        }
    }

    /**
     * Parses a deep link whose "param" query value decodes to key=value pairs joined by '&'. For
     * example, "empresa=A&usuario=B&password=C&idTransaccion=7" gives four map entries, logs in as
     * A/B/C and sets pendingFormId to "7". Any exception during parsing clears pendingFormId and
     * leaves the layout visibility unchanged.
     */
    private void handleOpenFromUri() {
        try {
            Intent intent = getIntent();
            Uri intentUri = intent.getData();
            if (intentUri != null) {
                String param = intentUri.getQueryParameter("param");
                param = StringUtils.base64Decode(param);
                String[] queryParams = param.split("&");
                SystemUtils.Companion.saveLastParams(param);
                HashMap<String, String> paramMap = new HashMap<>();
                for (String item : queryParams) {
                    // Only the first two pieces of each pair are read, so "k=a=b" stores "a". If a
                    // key appears twice, its last value wins.
                    String[] fields = item.split("=");
                    String key = fields[0];
                    String value = fields[1];
                    paramMap.put(key, value);
                }
                String empresa = paramMap.get("empresa");
                String usuario = paramMap.get("usuario");
                String password = paramMap.get("password");
                String idTransaccion = paramMap.get("idTransaccion");
                // All four values must be non-empty. A link that lacks any of them shows the
                // manual form instead of logging in.
                boolean notEmpty = !empresa.equals("")
                        && !usuario.equals("")
                        && !password.equals("")
                        && !idTransaccion.equals("");
                if (notEmpty) {
                    // While the automatic login runs, the form is hidden and only the app logo
                    // shows.
                    mainLayout.setVisibility(View.GONE);
                    appLogoImage.setVisibility(View.VISIBLE);
                    // Guardar el idTransaccion para luego abrir el formulario específico
                    BaseActivity.pendingFormId = idTransaccion;
                    // Clearing the intent data keeps later startScreen calls from parsing the same
                    // link again. startScreen also skips parsing while pendingFormId is set.
                    setIntent(intent.setData(null));
                    validateAndLogin(empresa, usuario, password);
                } else {
                    mainLayout.setVisibility(View.VISIBLE);
                    appLogoImage.setVisibility(View.GONE);
                }
                Log.d(TAG, "checkOpenFromUri: " + queryParams);
            } else {
                mainLayout.setVisibility(View.VISIBLE);
                appLogoImage.setVisibility(View.GONE);
            }
        } catch (Exception parseException) {
            BaseActivity.pendingFormId = null;
        }
    }

    /**
     * First tries the Play Store app by pinning its package to the intent. If that launch throws,
     * the catch opens the same listing with any handler that accepts the URL. After a successful
     * store launch, onBackPressed leaves this screen.
     */
    private void openStoreForUpdate(DialogInterface dialogInterface, int i) {
        try {
            String appPackageId = "com.welrotix.sign";
            String googlePlayIdentifier = "com.android.vending";
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id="
                    + appPackageId));
            intent.setPackage(googlePlayIdentifier);
            startActivity(intent);
            onBackPressed();
        } catch (Exception activityNotFoundException) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id="
                            + "com.welrotix.sign")));
        }
    }

    /**
     * Builds a single-account MSAL app from the raw config. If an account is already signed in,
     * its id token is reused; otherwise an interactive sign-in runs. Either way the token goes to
     * fetchCompanyInfoAndLogin. Whichever callback ends the flow hides the progress dialog shown
     * here.
     */
    private void startMicrosoftLogin() {
        messageHelper.showProgressDialog(context.getString(R.string.label_init_session));
        AuthConfig.AuthHelper.createSingleAccountApp(getApplicationContext(), R.raw.auth_configbn_single_account, new SingleAccountListener() {
            @Override
            public void onCreated(SingleAccountPublicClientApplication app) {
                IAccount currentAccount = null;
                try {
                    // If reading the current account fails, the code treats it as no account, and
                    // the flow falls through to interactive sign-in.
                    currentAccount = app.getCurrentAccount().getCurrentAccount();
                } catch (Exception exception) {}
                if (currentAccount != null) {
                    // Ya hay sesión previa
                    MsalExtensions.acquireTokenWithFallback(app, LoginActivity.this);
                    try {
                        String idToken = app.getCurrentAccount().getCurrentAccount().getIdToken();
                        fetchCompanyInfoAndLogin(app, idToken);
                    } catch (Exception idTokenException) {
                        messageHelper.hideProgressDialog();
                        messageHelper.showMessage(getString(R.string.error_init_session));
                    }
                } else {
                    signInWithAccount(app);
                }
            }
            @Override
            public void onSignOut() {
                messageHelper.hideProgressDialog();
            }
            @Override
            public void onError(Exception exception) {
                messageHelper.hideProgressDialog();
                messageHelper.showMessage(context.getString(R.string.error_init_session));
            }
            @Override
            public void onAccountChanged(IAccount oldAccount, IAccount newAccount) {
            }
        });
    }

    /**
     * Each request uses a new StateChangeSender. Results arrive asynchronously through this
     * activity's listener methods.
     */
    private void startLoginRequest(LoginInfo loginInfo) {
        StateChangeSender loginHelper = new StateChangeSender(context);
        loginHelper.sendLoginRequest(loginInfo, this, this);
    }

    /**
     * Runs the interactive sign-in. A cancel only hides the progress dialog. A failure hides it
     * and shows the generic sign-in error.
     */
    private void signInWithAccount(SingleAccountPublicClientApplication app) {
        MsalExtensions.signInWithCallback(app, this, new SignInCallback() {
            @Override
            public void onSuccess(IAuthenticationResult authenticationResult, String idToken) {
                fetchCompanyInfoAndLogin(app, idToken);
            }
            @Override
            public void onFailure(Exception exception) {
                messageHelper.hideProgressDialog();
                messageHelper.showMessage(getString(R.string.error_init_session));
            }
            @Override
            public void onCancel() {
                messageHelper.hideProgressDialog();
            }
        });
    }

    /**
     * In fingerprint mode the fields are disabled and ignored, and the fingerprint dialog takes
     * over the login.
     */
    private void onLoginClicked() {
        if (fingerprintLogin) {
            FingerprintDialogFragment fingerprintDialog = new FingerprintDialogFragment();
            fingerprintDialog.show(getSupportFragmentManager(), "Tag");
        } else {
            // Login manual siempre abre la lista completa
            BaseActivity.pendingFormId = null;
            loginWithFields();
        }
    }

    /**
     * Exchanges the id token for the company login through GetCompanyInfoTask. It then logs in
     * with that login, an empty user, and the id token in the password position of LoginInfo. A
     * null token starts nothing.
     */
    private void fetchCompanyInfoAndLogin(SingleAccountPublicClientApplication app, String idToken) {
        if (idToken != null) {
            GetCompanyInfoTask task = new GetCompanyInfoTask(context, idToken, true);
            task.execute(new GetCompanyInfoCallback() {
                @Override
                public void onSuccess(String commLogin) {
                    messageHelper.hideProgressDialog();
                    // Login automático desde Microsoft siempre abre la lista completa
                    BaseActivity.pendingFormId = null;
                    LoginInfo info = new LoginInfo(commLogin, "", idToken);
                    startLoginRequest(info);
                }

                @Override
                public void onNoNetwork() {
                    messageHelper.hideProgressDialog();
                    messageHelper.showMessage(getString(R.string.error_init_session));
                }

                @Override
                public void onError(String errorMsg) {
                    messageHelper.hideProgressDialog();
                    messageHelper.showMessage(getString(R.string.error_init_session));
                }
            });
        }
    }

    /**
     * Offline route, reached from the no-network dialog. It saves the session with the engine's
     * current user and company properties and navigates without a server login or a sync.
     */
    private void saveLoginInfo(final LoginInfo info) {
        User user = BaseApplication.formEngine.getUser();
        CompanyProperties companyProperties = BaseApplication.formEngine.getCompanyProperties();
        BaseApplication.formEngine.saveSession(info, user, companyProperties);
        openNextScreen();
    }

    /**
     * Picks the destination from pendingFormId. With no pending id, the form list opens. With a
     * pending id, getFormsByTransaction looks up matching forms, and the detail screen opens only
     * when exactly one form matches. For example, id "7" matching forms [12] opens detail with
     * formId 12, while zero or two matches open the list. pendingFormId is left set here; onCreate
     * clears it the next time this screen is entered.
     */
    private void openNextScreen() {
        // Resetear estado de navegación
        BaseActivity.lastFormId = null;
        BaseActivity.lastListState = -1;
        Intent intent;
        boolean hasPendingTransaction = BaseActivity.pendingFormId != null
                && !BaseActivity.pendingFormId.equals("");
        if (hasPendingTransaction) {
            ArrayList<Form> forms =
                    FormTable.getFormsByTransaction(database, BaseActivity.pendingFormId);
            if (forms.size() == 0) {
                // El idTransaccion no corresponde a ningún formulario: ir a la lista
                intent = new Intent(getApplicationContext(), FormListActivity.class);
            } else if (forms.size() == 1) {
                // Exactamente un formulario con ese idTransaccion: abrir directamente
                intent = new Intent(getApplicationContext(), FormDetailActivity.class);
                intent.putExtra("formId", forms.get(0).getId());
                // CLEAR_TOP closes any activities above an existing instance of the target in the
                // task, so the login screen is not kept on top of it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return;
            } else {
                // Más de un formulario con ese idTransaccion: ir a la lista
                intent = new Intent(getApplicationContext(), FormListActivity.class);
            }
        } else {
            intent = new Intent(getApplicationContext(), FormListActivity.class);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * All three values are trimmed, so a password made only of spaces counts as empty.
     */
    private void loginWithFields() {
        String loginText, userText, passwordText;
        loginText = this.loginText.getText().toString().trim();
        userText = this.userText.getText().toString().trim();
        passwordText = this.passwordText.getText().toString().trim();
        validateAndLogin(loginText, userText, passwordText);
    }

    /**
     * Runs all three validators even after one fails, so every empty field shows its error at
     * once. For example, a filled login with an empty user and password shows two errors and sends
     * no request.
     */
    private void validateAndLogin(String loginText, String userText, String passwordText) {
        boolean goLogin = true;
        goLogin = validateLoginField(loginText, goLogin);
        goLogin = validateUserField(userText, goLogin);
        goLogin = validatePasswordField(passwordText, goLogin);
        if (goLogin) {
            startLoginRequest(new LoginInfo(loginText, userText, passwordText));
        }
    }

    // endregion

    // region Screen initialization
    @Override
    protected void startScreen() {
        // The order matters. Session state must load before setupListeners fills the fields from
        // loginInfo, and views must be bound before applyTheme tints them.
        loadSessionState();
        bindViews();
        applyTheme();
        setupListeners();
        // A non-null pendingFormId means a deep-link login is already under way. Otherwise
        // handleOpenFromUri runs, and it also decides whether the form or the logo is visible.
        if (BaseActivity.pendingFormId == null) {
            handleOpenFromUri();
        }
    }

    /**
     * Swaps the colors of the two toggle buttons so credentials looks selected, re-enables the
     * three fields and focuses the login field. enableFingerprintLogin does the reverse.
     */
    public void enableCredentialsLogin() {
        // Colors
        int secondaryColor = ContextCompat.getColor(context, R.color.secondary_text);
        int whiteColor = ContextCompat.getColor(context, R.color.white);
        ColorStateList primaryColorStateList = ImageUtils.createColorStateList(primaryColor);
        ColorStateList whiteColorStateList = ImageUtils.createColorStateList(
                ContextCompat.getColor(context, R.color.white)
        );
        fingerprintButton.setSupportBackgroundTintList(whiteColorStateList);
        fingerprintButton.setTextColor(primaryColor);
        credentialsButton.setSupportBackgroundTintList(primaryColorStateList);
        credentialsButton.setTextColor(whiteColor);
        // Fields
        loginText.setEnabled(true);
        loginText.setTextColor(secondaryColor);
        userText.setEnabled(true);
        userText.setTextColor(secondaryColor);
        passwordText.setEnabled(true);
        passwordText.setTextColor(secondaryColor);
        loginText.requestFocus();
        fingerprintLogin = false;
    }

    /**
     * Disables and greys the three fields and moves focus to the login button, so the next click
     * opens the fingerprint dialog.
     */
    public void enableFingerprintLogin() {
        // Colors
        int disabledColor = ContextCompat.getColor(context, R.color.label);
        int whiteColor = ContextCompat.getColor(context, R.color.white);
        ColorStateList primaryColorStateList = ImageUtils.createColorStateList(primaryColor);
        ColorStateList whiteColorStateList = ImageUtils.createColorStateList(whiteColor);
        fingerprintButton.setSupportBackgroundTintList(primaryColorStateList);
        fingerprintButton.setTextColor(whiteColor);
        credentialsButton.setSupportBackgroundTintList(whiteColorStateList);
        credentialsButton.setTextColor(primaryColor);
        // Fields
        loginText.setEnabled(false);
        loginText.setTextColor(disabledColor);
        userText.setEnabled(false);
        userText.setTextColor(disabledColor);
        passwordText.setEnabled(false);
        passwordText.setTextColor(disabledColor);
        loginButton.requestFocus();
        fingerprintLogin = true;
    }

    /**
     * Offers an offline login. Accepting saves the given info as the session and opens the next
     * screen. Nothing is shown while messageHelper's dialog is already visible, and any exception
     * while building or showing the dialog is swallowed.
     */
    public void showNoNetworkDialog(final LoginInfo info) {
        Dialog dialog = messageHelper.getDialog();
        if (dialog == null || !dialog.isShowing()) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.comm_login_err_no_network))
                        .setNegativeButton(getString(R.string.button_cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                })
                        .setPositiveButton(getString(R.string.button_accept),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        saveLoginInfo(info);
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();
            } catch (Exception viewException) {}
        }
    }

    /**
     * Tints the fields, the fingerprint toggle area and the login button with primaryColor. It
     * uses a darkened primaryColor for the status bar and sets the starting login mode.
     */
    protected void applyTheme() {
        ImageUtils.getTranslucentColor(this, primaryColor);
        ColorStateList primaryColorStateList = ImageUtils.createColorStateList(primaryColor);
        int darkPrimaryColor = ImageUtils.darkenColor(context, primaryColor);
        Window window = getWindow();
        window.setStatusBarColor(darkPrimaryColor);
        // Fields
        loginText.setSupportBackgroundTintList(primaryColorStateList);
        userText.setSupportBackgroundTintList(primaryColorStateList);
        passwordText.setSupportBackgroundTintList(primaryColorStateList);
        ViewCompat.setBackgroundTintList(fingerprintLayout, primaryColorStateList);
        // The saved fingerprint setting decides the mode on every startScreen and replaces any
        // toggle the user picked before leaving the screen.
        fingerprintLogin = BaseApplication.formEngine.isFingerprintEnabled();
        if (fingerprintLogin) {
            enableFingerprintLogin();
        } else {
            enableCredentialsLogin();
        }
        // Action button
        loginButton.setSupportBackgroundTintList(primaryColorStateList);
        // Info icon
        infoImage.setColorFilter(primaryColor);
    }

    protected void bindViews() {
        appLogoImage = findViewById(R.id.app_logo);
        mainLayout = findViewById(R.id.main_layout);
        logoImage = findViewById(R.id.logo);
        loginLayout = findViewById(R.id.til_login);
        loginText = findViewById(R.id.txt_login);
        userLayout = findViewById(R.id.til_user);
        userText = findViewById(R.id.txt_user);
        passwordLayout = findViewById(R.id.til_password);
        passwordText = findViewById(R.id.txt_password);
        fingerprintLayout = findViewById(R.id.layout_fingerprint);
        credentialsButton = findViewById(R.id.button_credentials);
        fingerprintButton = findViewById(R.id.button_fingerprint);
        loginButton = findViewById(R.id.buttonLogin);
        microsoftLoginImage = findViewById(R.id.button_login_microsoft);
        infoImage = findViewById(R.id.image_info);
    }

    /**
     * Clears the engine's logging-in flag and caches the saved login info and user, which
     * setupListeners and the result callbacks read.
     */
    protected void loadSessionState() {
        BaseApplication.formEngine.setLoggingIn(false);
        loginInfo = BaseApplication.formEngine.getLoginInfo();
        user = BaseApplication.formEngine.getUser();
    }

    /**
     * Resets the fields from the saved session and shows the company logo for a non-default user.
     * The fingerprint toggle appears only when fingerprint is enabled. The click handlers are
     * attached again on each startScreen, replacing the earlier ones.
     */
    protected void setupListeners() {
        loginText.clearFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(
                LoginActivity.this.INPUT_METHOD_SERVICE
        );
        imm.hideSoftInputFromWindow(loginText.getWindowToken(), 0);
        loginText.setText(loginInfo.getLogin());
        userText.setText(loginInfo.getUser());
        // The password is never prefilled. When a saved login exists, focus goes straight to the
        // password field.
        passwordText.setText("");
        if (!user.isDefaultUser()) {
            // Mantener tamaño del logo
            ViewGroup.LayoutParams layoutParams = logoImage.getLayoutParams();
            Bitmap logo = BaseApplication.formEngine.getUser().getCompany().getBitmapLogo();
            logoImage.setImageBitmap(logo);
            // Putting the earlier layout params back after setting the bitmap keeps the view at
            // its layout size rather than the bitmap's size.
            logoImage.setLayoutParams(layoutParams);
        }
        if (!loginInfo.getLogin().equals("")) {
            passwordText.requestFocus();
        }
        // Ensure login method visibility
        if (BaseApplication.formEngine.isFingerprintEnabled()) {
            fingerprintLayout.setVisibility(View.VISIBLE);
        } else {
            fingerprintLayout.setVisibility(View.GONE);
        }
        // Login methods toggle
        credentialsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enableCredentialsLogin();
            }
        });
        fingerprintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enableFingerprintLogin();
            }
        });
        // Action button
        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onLoginClicked();
            }
        });
        // Info button
        infoImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AboutDialogFragment dialogFragment = new AboutDialogFragment();
                dialogFragment.show(getSupportFragmentManager(),
                        AboutDialogFragment.class.getSimpleName()
                );
            }
        });

        microsoftLoginImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startMicrosoftLogin();
            }
        });
    }

    /**
     * Left empty, so the login screen itself never redirects in kiosk mode.
     */
    @Override
    public void redirectIfKiosk() {
    }
    // endregion

    // region Validation
    private boolean validateLoginField(
            final String loginText,
            boolean goLogin
    ) {
        // Each validator receives the running flag and can only lower it. A valid field clears its
        // earlier error by setting an empty string.
        if (!StringUtils.isNotEmpty(loginText)) {
            loginLayout.setError(getString(R.string.error_login));
            goLogin = false;
        } else {
            loginLayout.setError("");
        }
        return goLogin;
    }

    private boolean validateUserField(final String userText, boolean goLogin) {
        if (!StringUtils.isNotEmpty(userText)) {
            userLayout.setError(getString(R.string.error_user));
            goLogin = false;
        } else {
            userLayout.setError("");
        }
        return goLogin;
    }

    private boolean validatePasswordField(final String passwordText, boolean goLogin) {
        if (!StringUtils.isNotEmpty(passwordText)) {
            passwordLayout.setError(getString(R.string.error_password));
            goLogin = false;
        } else {
            passwordLayout.setError("");
        }
        return goLogin;
    }
    // endregion

    // region Retry / result handling
    public void retryLastLogin() {
        // Retries with the saved session's credentials rather than the field contents. It clears
        // pendingFormId so that a success opens the full list.
        BaseActivity.pendingFormId = null;
        startLoginRequest(
                new LoginInfo(loginInfo.getLogin(), loginInfo.getUser(), loginInfo.getPassword())
        );
    }

    @Override
    public void showLoginError() {
        showMessage(getString(R.string.comm_login_err_login));
    }

    @Override
    public void showCommError(String commErrorMessage) {
        showMessage(getString(R.string.comm_login_err, commErrorMessage));
    }

    @Override
    public void onLoginResult(final LoginInfo loginInfo) {
        String msg;
        // A saved user with id "-1" gets the no-connection message. Otherwise, if the attempt's
        // password is non-empty and equals the saved one, the offline dialog is offered instead of
        // a message. For example, saved "x" and attempt "x" offer an offline login, while attempt
        // "y" shows the communication error.
        if (user.getId().equals("-1")) {
            msg = getString(R.string.comm_error_no_connection);
        } else if (this.loginInfo != null
                && !loginInfo.getPassword().equals("")
                && loginInfo.getPassword().equals(this.loginInfo.getPassword())
        ) {
            showNoNetworkDialog(loginInfo);
            return;
        } else {
            msg = getString(R.string.comm_login_err_comm);
        }
        showMessage(msg);
    }

    @Override
    public void onLoginSuccess(LoginInfo loginInfo, User user, CompanyProperties companyProperties) {
        // The previous user is captured before saveSession replaces the session. When saveSession
        // reports a user change, fingerprint mode is turned off, the tables are recreated and the
        // previous user's stored data is removed. Only then is the new user saved and the sync
        // started. Navigation waits for onSyncFinished.
        User lastLoginUser = this.user;
        boolean userChange = BaseApplication.formEngine.saveSession(loginInfo, user, companyProperties);
        if (userChange) {
            fingerprintLogin = false;
            DatabaseManager.getInstance().recreateTables();
            FormStorage.Companion.removeUser(lastLoginUser);
        }
        FormStorage.Companion.saveUser(user);
        user.generateInfoFile(context);
        loadUserSettings();
        SyncTask sync =
                new SyncTask(context, this,this, true);
        sync.execute((Void) null);
    }

    @Override
    public void onSyncFinished() {
        // Because navigation runs after the sync, getFormsByTransaction in openNextScreen sees the
        // forms that the sync stored.
        openNextScreen();
    }
    // endregion
}
