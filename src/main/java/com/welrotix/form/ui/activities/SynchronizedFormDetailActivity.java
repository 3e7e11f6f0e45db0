/*
 * Shows a synchronized form's PDF in an embedded web viewer and, for forms still pending
 * signature, lets the user either request the signature through a server state change or hand the
 * form to an external signing app. The form is read from the Intent in startScreen, or from the
 * saved bundle in restoreForm, and is kept in form, formState and pdfPath for every later step. On
 * the signing path, the confirm dialog leads to sendToSignApp, which writes a base64 parameter
 * file and starts the signing app for result 1. onActivityResult deletes that file and sets
 * pendingSync, so onResume later calls syncForm. syncForm calls sendStateChange, which reuses or
 * creates a StateChange and passes it to StateChangeSender, with this activity as the
 * FormActionListener that is called back when the form is updated, cancelled, deleted or fails to
 * sync.
 */
package com.welrotix.form.ui.activities;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.databinding.DataBindingUtil;

import com.welrotix.form.R;
import com.welrotix.form.db.DatabaseManager;
import com.welrotix.form.db.FinishedFormTable;
import com.welrotix.form.db.FormTable;
import com.welrotix.form.model.Form;
import com.welrotix.form.model.LoginInfo;
import com.welrotix.form.model.StateChange;
import com.welrotix.form.model.Template;
import com.welrotix.form.ui.helpers.BaseApplication;
import com.welrotix.utilities.FileUtils;
import com.welrotix.utilities.SystemUtils;

import databinding.ActivitySynchronizedFormDetailBinding;
import listeners.FormActionListener;
import app.repository.PhotoTable;
import app.repository.StateChangeTable;
import app.repository.TemplateTable;
import app.response.TextResponse;
import senders.StateChangeSender;
import app.util.DateUtils;
import app.util.FormStorage;
import app.util.ImageUtils;
import app.util.StringUtils;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Screen for one synchronized form; it needs the shared database, context and primaryColor from
 * BaseActivity, and it answers the sender's callbacks through FormActionListener.
 */
public class SynchronizedFormDetailActivity extends BaseActivity implements FormActionListener {

    // Variables requeridas
    private ActivitySynchronizedFormDetailBinding binding;

    // Variables privadas
    private int formState;
    /**
     * Read from the active forms table when formState is SERVER_PENDING_TO_SIGN, otherwise from
     * the finished-forms table; if it stays null after loading, the screen finishes.
     */
    private Form form;
    /**
     * Taken from the loaded form and appended unchanged as the url parameter of the viewer address
     * in both setupWebView and the external viewer dialog.
     */
    private String pdfPath;
    /**
     * Set in onActivityResult when the signing app returns RESULT_OK and used up in onResume, so
     * the sync runs once, after the screen is back in front.
     */
    private boolean pendingSync;
    /**
     * Path of the parameter file that sendToSignApp wrote; because it is static it keeps its value
     * if this activity is recreated in the same process, and it is read when the file is deleted
     * in onActivityResult or in the fallback failure branch.
     */
    private static String signFilePath;

    //--------------------------------------------------------------------------------------------------
    // Region de funciones del ciclo de vida de la activity
    //--------------------------------------------------------------------------------------------------
    //region ciclo de vida del activity

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout is bound before the permission check starts any screen setup, so the views
        // exist; restoreForm runs last and, when a saved bundle exists, reloads form and formState
        // from it.
        super.onCreate(savedInstanceState);

        // Inicializamos la vista
        binding = DataBindingUtil.setContentView(this, R.layout.activity_synchronized_form_detail);

        // Lanzamos el comprobador de permisos
        checkPermissionsAndStart();

        // Restauramos el formulario
        restoreForm(savedInstanceState);
    }

    /**
     * Every return to the foreground clears pushRedirectPending, and it also starts the sync that
     * was deferred from a successful return of the signing app.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Marcamos pushRedirectPending a falso
        BaseApplication.pushRedirectPending = false;

        // Comprobamos si hay que sincronizar
        if (pendingSync) {
            // The flag is cleared before the sync starts, so a later resume does not send the same
            // change again.
            pendingSync = false;
            syncForm();
        }
    }

    /**
     * Saves the two keys, formId and formState, that restoreForm reads back; form must be non-null
     * here because its id is read directly.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // Almacenamos los datos del estado del formulario
        savedInstanceState.putString("formId", this.form.getId());
        // formState chooses which table restoreForm searches, so it has to be saved along with the
        // id.
        savedInstanceState.putInt("formState", this.formState);

        // Llamamos al padre
        super.onSaveInstanceState(savedInstanceState);
    }

    //endregion

    //--------------------------------------------------------------------------------------------------
    // Region de implementación FormActionListener
    //--------------------------------------------------------------------------------------------------
    //region Implementacion de FormActionListener

    @Override
    public void onSyncError(String errorMsg) {

        // Volvemos al listado
        returnToFormList(true);
    }

    /**
     * Called back when a form is updated; it acts only when the unique id matches this screen's
     * form, and passing false to sendStateChange makes sure the local state change exists without
     * starting another send.
     */
    public void onFormUpdated(String uniqueId) {

        // Comprobamos que sea el mismo formulario
        if (uniqueId.equals(form.getUniqueId())) {
            try {
                // Any failure while the change is stored locally is logged and does not reach the
                // caller.
                sendStateChange(false);
            } catch (Exception e) {

                // Mostramos el mensaje
                SystemUtils.Companion.logError(e);
            }
        }
    }

    /**
     * A cancelled form sends the user back to a refreshed list.
     */
    @Override
    public void onFormCancelled(TextResponse message) {

        // Volvemos al listado
        returnToFormList(true);
    }

    /**
     * After the server reports the form deleted, the form is stored as sent with state
     * SERVER_NORMAL, its files are removed, and its pending SERVER_NORMAL state change is dropped
     * before the screen returns to the list.
     */
    @Override
    public void onFormDeleted(TextResponse msg) {

        // Marcamos el formulario como borrado
        form.setInternalState(Form.SENDED);
        // The state must be set before findChange, because that lookup uses form.getState() and so
        // finds the SERVER_NORMAL change that sendStateChange recorded.
        form.setState(Form.SERVER_NORMAL);

        // Guardamos los cambios
        FormTable.saveForm(database, form);

        // Borramos los datos no necesarios
        form.deleteFiles();

        // Buscamos el cambio
        StateChange thisChange = StateChangeTable.findChange(database, form.getId(), form.getState());

        // Borramos el cambio
        StateChangeTable.deleteChange(database, thisChange);

        // Buscamos la plantilla asociada
        Template template = TemplateTable.getTemplateById(database, form.getTemplateId());

        // Comprobamos el estado
        if (template != null) {

            // Actualizamos los datos
            BaseActivity.lastListState = template.getAppJump(1);
            // These static fields on BaseActivity carry the list position (template.getAppJump(1))
            // and the transaction id to the screen that comes next; they are left unchanged when
            // the template no longer exists.
            BaseActivity.lastFormId = form.getTransactionId();
        }

        // Volvemos a la lista pasando el parametro de que reescriba
        returnToFormList(true);
    }

    //endregion

    //--------------------------------------------------------------------------------------------------
    // Region de funciones requeridas por BaseActivity
    //--------------------------------------------------------------------------------------------------
    //region Funciones requeridas por BaseActivity

    @Override
    protected void startScreen() {

        // Cargamos el formulario a partir del Intent del activity
        loadFormFromIntent();

        // Sin formulario la pantalla ya se está cerrando
        if (isFinishing()) {
            // loadFormFromIntent has already called finish() when no form was found, and this
            // return keeps theming and button setup from reading a null form.
            return;
        }

        // Aplicamos los colores del tema de la aplicacion
        applyThemeColors();

        // Configuramos los botones de la interfaz
        setupToolbarAndButtons();
    }

    /**
     * Closes the screen with result 8 when this form's id is in pushFormIdsToClose or kiosk mode
     * is on, but not while pushRedirectPending is set; onResume clears that flag on every resume.
     */
    @Override
    public void redirectIfKiosk() {

        // Comprobamos si hay que cerrar la pantalla
        if ((BaseApplication.pushFormIdsToClose.contains(form.getId()) || isKioskMode()) && !BaseApplication.pushRedirectPending) {

            // Cerramos la pantalla indicando el resultado
            setResult(8);
            // setResult is called before finish so the caller receives that code.
            finish();
        }
    }

    /**
     * Colours the status bar with a darker shade of primaryColor, the toolbar with primaryColor
     * itself, the up arrow in white, and all three floating buttons with one tint list built from
     * primaryColor.
     */
    protected void applyThemeColors() {

        // Tintamos la barra de estado
        int statusBarColor = ImageUtils.darkenColor(context, primaryColor);
        // The status bar gets the darkened colour so that it stands apart from the toolbar below
        // it.
        getWindow().setStatusBarColor(statusBarColor);

        // Pintamos la AppBar
        binding.toolbar.setBackground(new ColorDrawable(primaryColor));

        // Obtenemos el color
        int blancoColor = ContextCompat.getColor(context, R.color.white);
        // The up arrow is tinted white so it stays visible on the primary-coloured toolbar.
        ImageUtils.tintUpButton(this, blancoColor);

        // Creamos el tinte para los botones de acción flotante
        ColorStateList primaryColorST = ImageUtils.createColorStateList(primaryColor);

        // Aplicamos el tinte a todos los botones de acción flotante
        binding.buttonExternal.setSupportBackgroundTintList(primaryColorST);
        // The same ColorStateList object is shared by all three buttons.
        binding.buttonSync.setSupportBackgroundTintList(primaryColorST);
        binding.buttonSign.setSupportBackgroundTintList(primaryColorST);
    }

    //endregion

    //--------------------------------------------------------------------------------------------------
    // Region de funciones especificas del activity
    //--------------------------------------------------------------------------------------------------
    //region Funciones especificas del activity

    protected void loadFormFromIntent() {

        // Obtenemos el Intent
        Intent intent = getIntent();

        // Obtenemos los parametros del Intent
        Bundle bundle = intent.getExtras();

        //Obtenemos el estado del formulario
        formState = bundle.getInt("formState");

        // Obtenemos el id del formulario
        String formId = bundle.getString("formId");

        // Any exception here, including a null form reaching getPdfPath, is only logged, so form
        // can stay null and the check below then closes the screen.
        try {

            // Obtenemos el formulario a partir del Id
            if (formState == Form.SERVER_PENDING_TO_SIGN) {

                // Buscamos la plantilla en el listado normal
                this.form = FormTable.getForm(database, formId);

            } else { // Obtenemos el formulario del listado historico

                // Buscamos la plantilla en la BBDD de históricos
                this.form = FinishedFormTable.findForm(DatabaseManager.getInstance().getDatabase(), formId);
            }

            // Buscamos la ruta del archivo PDF
            this.pdfPath = this.form.getPdfPath();

        } catch (Exception ex) {

            // Mostramos el error
            SystemUtils.Companion.logError(ex);
        }

        // Prevenimos excepcion nula
        if (form == null) {

            // Salimos de la pantalla
            finish();
        }
    }

    /**
     * Sets the toolbar, the title and the PDF viewer, then shows or hides the sign and sync
     * buttons according to the template's sign fields and the form state; for forms already
     * signed, it moves the external-viewer button to the bottom instead.
     */
    protected void setupToolbarAndButtons() {

        // Establecemos la AppBar como SupportActionBar
        setSupportActionBar(binding.toolbar);

        // Ocultamos el título por defecto
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Mostramos el Up button
        getSupportActionBar().setHomeButtonEnabled(true);

        // Obtenemos el nombre del formulario
        String name = this.form.getName();

        // Mostramos el titulo en la action bar que se muestra solo al
        // hacer scroll
        setTitle(name);

        // Configuramos el WebView para la previsualización del PDF
        setupWebView();

        // Establecemos los eventos
        binding.buttonExternal.setOnClickListener(new View.OnClickListener() {

            // Opens a confirmation before handing the PDF address to another app.
            @Override
            public void onClick(View v) {

                // Lanzamos el cuadro de dialogo
                showExternalViewerDialog();
            }
        });

        // Obtenemos la plantilla del formulario
        Template template = TemplateTable.getTemplateById(database, this.form.getTemplateId());

        // Comprobamos que exista la plantilla
        if (template == null) {
            // The external button and the WebView are already set up at this point, but without a
            // template the sign buttons are never wired and the screen closes.
            finish();
            // The return keeps the later calls from reading a null template.
            return;
        }

        // Comprobamos los distintos datos
        boolean nonMandatorySign = template.hasNonMandatorySignFields();
        // nonMandatorySign controls the sync button and mandatorySign the sign button, and both
        // take effect only for SERVER_PENDING_TO_SIGN; in every other state both buttons keep the
        // visibility the layout gives them.
        boolean mandatorySign = template.hasSignFields();

        // Comprobamos el modo del formulario
        if (formState == Form.SERVER_PENDING_TO_SIGN) {

            // Mostramos u ocultamos el botón de "Solicitar Firma" según corresponda
            if (nonMandatorySign) {

                // Mostramos el botón
                binding.buttonSync.setVisibility(View.VISIBLE);
            }

            // Mostramos u ocultamos el botón de "Firmar Formulario" según proceda
            if (mandatorySign) {

                // Mostramos el botón
                binding.buttonSign.setVisibility(View.VISIBLE);
            }
        } else {
            // Obtenemos las restricciones
            ConstraintSet set = new ConstraintSet();
            // clone copies the current constraints of the layout, so only the constraints changed
            // below differ when the set is applied.
            set.clone(binding.layoutContent);

            // Quitamos la restricción superior del botón externo
            set.clear(R.id.button_external, ConstraintSet.TOP);

            // Anclamos el botón a la parte inferior del padre
            set.connect(R.id.button_external, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);

            // El visor PDF queda entre la barra de la aplicación y el botón
            set.connect(R.id.webview_pdf, ConstraintSet.TOP, R.id.layout_appbar, ConstraintSet.BOTTOM);
            // With its top constraint cleared, the external button sits at the bottom, and the PDF
            // view fills the space from the app bar down to the top of the button.
            set.connect(R.id.webview_pdf, ConstraintSet.BOTTOM, R.id.button_external, ConstraintSet.TOP);

            // Nothing in the ConstraintSet affects the layout until applyTo runs.
            set.applyTo(binding.layoutContent);
        }

        // Configuramos el evento de sincronizar
        binding.buttonSync.setOnClickListener(new View.OnClickListener() {

            // Sync runs sendStateChange(true), which creates the state change if needed and then
            // sends it.
            @Override
            public void onClick(View view) {

                // Lanzamos la funcionalidad
                syncForm();
            }
        });

        // Configuramos el evento de envío a la aplicación de firma
        binding.buttonSign.setOnClickListener(new View.OnClickListener() {

            // Signing always goes through a confirmation first.
            @Override
            public void onClick(View view) {

                // Mostramos el diálogo
                showSignConfirmDialog();
            }
        });
    }

    /**
     * Only a positive button is defined, so the dialog is dismissed with back or a tap outside,
     * because it is cancelable; accepting marks the form to be sent for signing and saves it
     * before the signing app is launched.
     */
    public void showSignConfirmDialog() {

        // Obtenemos el builder de la ventana modal
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppTheme_Dialog);

        // Establecemos el titulo de la ventana modal
        builder.setMessage(getString(R.string.label_sign_form))

                // Establecemos el comportamiento en caso afirmativo
                .setPositiveButton(R.string.button_continue, new DialogInterface.OnClickListener() {

                    // The send-to-sign mark is saved before sendToSignApp, so it stays stored even
                    // when the launch then fails.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Marcamos a firmar
                        form.setSendToSign();

                        // Guardamos los cambios
                        FormTable.saveForm(database, form);

                        // Enviamos a la aplicación de firma
                        sendToSignApp();
                    }
                });

        // Establecemos que se pueda escapar si pulsar ninguna de las opciones
        builder.setCancelable(true);

        // Creamos el cuadro de dialogo
        builder.create();

        // Mostramos el cuadro de dialogo
        builder.show();
    }

    /**
     * Turns the form into a locally pending signed form: its photos are deleted, a StateChange to
     * SERVER_NORMAL carrying the always-sign flag is stored, and the form is saved as PENDING with
     * state SERVER_NORMAL; the stored change is returned so the caller can send it.
     */
    private StateChange markFormSigned(boolean sendToSign) {

        // Borrar las fotos
        PhotoTable.deleteByFormId(database, form.getId());

        // Obtenemos si el formulario se ha marcado como "Firmar Siempre"
        boolean markedAlwaysSign = sendToSign;

        // Generamos el nuevo cambio
        StateChange thisChange = new StateChange(this.form, Form.SERVER_NORMAL, markedAlwaysSign);

        // Almacenamos el cambio
        StateChangeTable.saveChange(database, thisChange);

        // Marcamos para enviar como estado interno
        this.form.setInternalState(Form.PENDING);

        // Marcamos como incompleto el formulario
        this.form.setState(Form.SERVER_NORMAL);

        // Guardamos los cambios
        FormTable.saveForm(database, this.form);

        // Buscamos la plantilla asociada
        Template template = TemplateTable.getTemplateById(database, this.form.getTemplateId());

        // Comprobamos el estado
        if (template != null) {

            // Actualizamos los datos
            BaseActivity.lastListState = template.getAppJump(1);
            // These are the same list-navigation fields that onFormDeleted sets, so the list
            // returns to this form's position.
            BaseActivity.lastFormId = this.form.getTransactionId();
        }

        // The returned change is the one now in StateChangeTable, which lets sendStateChange find
        // it on later calls.
        return thisChange;
    }

    /**
     * Always starts a send; the state change is created first if it does not exist yet.
     */
    private void syncForm() {
        // Passing true makes sendStateChange give the change to StateChangeSender.
        sendStateChange(true);
    }

    /**
     * Reuses an existing SERVER_NORMAL change for this form so that repeated calls never store a
     * duplicate; for example, a first call with internal state other than PENDING gives alwaysSign
     * true, stores the change and sets PENDING, and a second call finds that change and only sends
     * it when launch_send is true.
     */
    private void sendStateChange(boolean launch_send) {

        // Only assigned when no change exists yet; it is derived from whether the form is already
        // PENDING.
        boolean alwaysSign;

        // Buscamos el cambio existente
        StateChange thisChange = StateChangeTable.findChange(database, form.getId(), Form.SERVER_NORMAL);

        // Comprobamos si no existe
        if (thisChange == null) {

            // Obtenemos si el formulario se ha marcado como "Firmar Siempre"
            alwaysSign = form.getInternalState() != Form.PENDING;

            // Marcamos el formulario como firmado
            thisChange = markFormSigned(alwaysSign);
        }

        // Comprobamos si generamos el envío
        if (launch_send) {

            // Enviamos el proceso de envío
            StateChangeSender sender = new StateChangeSender(context);

            // Lanzamos el envío del cambio
            sender.send(thisChange, this, this);
        }
    }

    /**
     * Loads the PDF through an online viewer inside the WebView, with JavaScript on so the viewer
     * page can render and built-in zoom on; navigation stays inside the view, and load errors are
     * logged and shown as a message.
     */
    private void setupWebView() {

        // Obtenemos la configuración del WebView
        WebSettings webSetting = binding.webviewPdf.getSettings();

        // Habilitamos el JavaScript
        webSetting.setJavaScriptEnabled(true);

        // Habilitamos el zoom para mejorar la legibilidad
        webSetting.setBuiltInZoomControls(true);

        // Definimos el WebViewClient
        binding.webviewPdf.setWebViewClient(new WebViewClient() {

            // This older error callback receives the platform error code, which is logged before
            // the user sees a general message.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Only the numeric code is logged; the description and URL are not.
                SystemUtils.Companion.log("error code:" + errorCode);
                // The default handling still runs before the message is shown.
                super.onReceivedError(view, errorCode, description, failingUrl);

                // Generamos el mensaje
                showMessage(getString(R.string.comm_check_url_err));
            }

            // Returning false lets the WebView load the link itself rather than passing it to
            // another app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Links followed inside the viewer stay in this screen.
                return false;
            }

            // The String overload is the one older platform versions call, so it has the same
            // behaviour.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Same rule as the request-based overload.
                return false;
            }
        });

        // Configuramos la vista
        binding.webviewPdf.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // Generamos la web a visualizar
        String webPath = "https://docs.google.com/gview?embedded=true&url=" + pdfPath;

        // Enviamos la orden
        binding.webviewPdf.loadUrl(webPath);
    }

    /**
     * Builds the same viewer address as setupWebView and, after confirmation, opens it with
     * ACTION_VIEW so that whatever app handles web links shows it; cancel only closes the dialog.
     */
    private void showExternalViewerDialog() {

        // Obtenemos el builder de la ventana modal
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppTheme_Dialog);

        // Establecemos el titulo de la ventana modal
        builder.setMessage(getString(R.string.label_open_external_viewer))

                // Establecemos la acción como correcto
                .setPositiveButton(R.string.button_accept, new DialogInterface.OnClickListener() {

                    // The address is built again here from pdfPath, so it matches what the
                    // embedded view loaded.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Web PDF
                        String webPath = "https://docs.google.com/gview?embedded=true&url=" + pdfPath;

                        // Generamos el Intent
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(webPath));

                        // Iniciamos el activity
                        startActivity(i);
                    }
                })

                // Añadimos la acción como negativa
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {

                    // Cancel does nothing beyond the dialog's own dismissal.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // No hacemos nada
                    }
                });

        // Creamos el cuadro de dialogo
        builder.create();

        // Mostramos el cuadro de dialogo
        builder.show();
    }

    /**
     * Finishes this screen and starts the form list with a refreshList extra;
     * FLAG_ACTIVITY_CLEAR_TOP brings an existing list in the task to the front and removes the
     * activities above it, instead of adding a second list.
     */
    private void returnToFormList(boolean refresh) {
        // Finalizamos el activity
        finish();

        // Cargamos el MainActivity
        Intent mainIntent = new Intent(getApplicationContext(), FormListActivity.class);

        // Marcamos para recargar el listado.
        mainIntent.putExtra("refreshList", refresh);

        // Evitamos que se ejecute más de una vez el onCreate
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The list starts after finish() has been requested, so this screen is not left below it.
        startActivity(mainIntent);
    }

    /**
     * Uses the same table selection as loadFormFromIntent, but reads from the saved bundle; on
     * first creation the bundle is null and only the null-form check runs.
     */
    protected void restoreForm(Bundle bundle) {

        // Comprobamos que no haya ningún problema con el estado guardado
        if (bundle != null) {

            // Obtenemos el estado del formulario
            this.formState = bundle.getInt("formState");

            // Obtenemos el id del formulario
            String formId = bundle.getString("formId");

            // Failures are only logged, as in loadFormFromIntent, and a form still null afterwards
            // closes the screen.
            try {
                // Obtenemos el formulario a partir del Id
                if (formState == Form.SERVER_PENDING_TO_SIGN) {

                    // Buscamos la plantilla en el listado normal
                    this.form = FormTable.getForm(database, formId);

                } else { // Obtenemos el formulario del listado historico

                    // Buscamos la plantilla en la BBDD de históricos
                    this.form = FinishedFormTable.findForm(DatabaseManager.getInstance().getDatabase(), formId);
                }

                // Buscamos la ruta del archivo PDF
                this.pdfPath = this.form.getPdfPath();
            } catch (Exception ex) {

                // Mostramos el error
                SystemUtils.Companion.logError(ex);
            }
        }

        // Prevenimos excepcion nula
        if (form == null) {

            // Salimos de la pantalla
            finish();
        }
    }

    /**
     * Builds a query string from the login data, a fixed operation value, empty title and mail
     * fields, URL-encoded file name, transaction id and external id, the base64 template name, the
     * unique id and the sign data, then base64-encodes all of it into a parameter file named
     * timestamp_formId_signparameters.txt. The main path shares that file and copies of the form's
     * files as FileProvider URIs; if anything throws, it writes the file to the FormStorage base
     * directory and passes its encoded path instead.
     */
    private void sendToSignApp() {

        // Cargamos la plantilla que necesitamos
        Template template = TemplateTable.getTemplateById(database, this.form.getTemplateId());

        // Generamos los datos de la firma
        String[] signData = form.generateSignData();

        // Obtenemos los datos de acceso
        LoginInfo loginInfo = BaseApplication.formEngine.getLoginInfo();

        // Almacenamos el resultado
        boolean ret;

        // Comenzamos a construir la url prefirmada
        StringBuilder builder = new StringBuilder();

        // Añadimos la empresa
        builder.append("empresa=" + loginInfo.getLogin());

        // Añadimos el usuario
        builder.append("&usuario=" + loginInfo.getUser());

        // Añadimos la contraseña
        builder.append("&password=" + loginInfo.getPassword());

        // Marcamos la operación por defecto
        builder.append("&operacion=1");

        // Añadimos el titulo 1
        builder.append("&titulo1=");

        // Añadimos el titulo 2
        builder.append("&titulo2=");

        // Añadimos el mail de destino
        builder.append("&maildestino=");

        // URLEncoder throws on a null value or an unknown charset; either case sets ret to false,
        // shows an error and returns before any file is written.
        try {

            // Añadimos el nombre del fichero a crear
            builder.append("&nombrefichero=" + URLEncoder.encode(form.getName() + ".pdf", "UTF-8"));

            // Añadimos el Id del formulario
            builder.append("&idTransaccion=" + URLEncoder.encode(form.getTransactionId(), "UTF-8"));

            // Añadimos el Id del externo
            builder.append("&idexterno=" + URLEncoder.encode(form.getExternalId(), "UTF-8"));

            // Todo correcto
            ret = true;

        } catch (Exception ex) {

            // Marcamos el error
            ret = false;
        }

        // Comprobamos si ha ido bien
        if (!ret) {

            // Mostramos el mensaje de error
            showMessage(getString(R.string.comm_send_sign_err));

            // Finalizamos
            return;
        }

        // Añadimos el nombre codificado de la plantilla
        builder.append("&nombreplantilla=" + StringUtils.base64Encode(template.getName()));

        // Añadimos el identificador de la plantilla
        builder.append("&idunico=" + form.getUniqueId());

        // Añadimos los datos de identificación del formulario a firmar
        String valuesData = signData[0];
        // generateSignData is read by position: [0] form values, [1] signatures, [2] images, [3]
        // attached file paths separated by semicolons.
        String signsData = signData[1];
        // Images are only appended when this value is non-null and non-empty.
        String imageData = signData[2];
        // fileData must be non-null because equals is called on it; a value such as "a.jpg;b.pdf"
        // splits into two files, and an empty string means no files.
        String fileData = signData[3];

        // Preparamos el array de ficheros
        String[] files = null;

        // Comprobamos si hay ficheros
        if (!fileData.equals("")) {

            // Separamos el String en un array de archivos
            files = fileData.split(";");
        }

        // Añadimos los datos de los valores del formulario codificado
        builder.append("&valoresformulario=" + valuesData);

        // Comprobamos si hay firmas
        if (signsData != null && !signsData.equals("")) {

            // Los añadimos
            builder.append("&firmasformulario=" + signsData);
        }

        // Comprobamos si hay imagenes
        if (imageData != null && !imageData.equals("")) {

            // Las añadimos
            builder.append("&imagenesformulario=" + imageData);
        }

        // Obtenemos el contenido del archivo codificado en base64
        String base64File = StringUtils.base64Encode(builder.toString());

        // Generamos el nombre del archivo de parametros
        String filename = DateUtils.getTimestamp() + "_" + form.getId() + "_signparameters.txt";

        // Usamos el metodo preferido por la mayoria
        try {

            // Generamos el intent en base a un Action_Send
            Intent intent = new Intent();
            // The explicit component makes this Intent reach only that launcher activity, and
            // queryIntentActivities below resolves to it alone.
            intent.setComponent(new ComponentName("com.welrotix.sign", "com.welrotix.sign.ui.activities.LauncherActivity"));
            // ACTION_SEND together with EXTRA_STREAM carries the list of URIs to the target.
            intent.setAction(Intent.ACTION_SEND);
            // The read grant in the Intent is added to the grantUriPermission calls below, which
            // also allow writing.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // Creamos un archivo con los datos de los parametros
            File f = new File(context.getFilesDir(), "send2form");

            // Forzamos el directorio base
            f.mkdirs();

            // Creamos la estructura final
            f = new File(f, filename);

            // Generamos el archivo
            ret = FileUtils.Companion.writeTextFile(f, base64File);

            // Guardamos la ruta para borrarlo a la vuelta
            signFilePath = f.getPath();

            // Comprobamos si se ha creado
            if (ret) {

                // Generamos la lista de ficheros a devolver
                ArrayList<Uri> fileList = new ArrayList<>();

                // Añadimos el primero
                fileList.add(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", f));

                // Recorremos los archivos que almacenar
                if (files != null) {

                    // Recorremos los archivos a almacenar
                    for (String thisFileName : files) {

                        // Obtenemos el archivo
                        File thisFile = new File(thisFileName);

                        // Lo enviamos al directorio common
                        File commonFile = FileUtils.Companion.copyToCache(context, thisFile);

                        // Comprobamos el resultado de la copia
                        if (commonFile == null) {

                            // Devolvemos el resultado
                            ret = false;

                            // Finalizamos
                            break;
                        }

                        // Todo ha ido bien, por lo que añadimos el archivo a la lista
                        fileList.add(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", commonFile));
                    }
                }

                // Comprobamos que todo haya ido bien
                if (!ret) {

                    // Do nothing
                } else {

                    // Generamos el listado de Uris a añadir al intent
                    ArrayList<Uri> uris = new ArrayList<>();

                    // Obtenemos la lista de aplicaciones que soportan esa Intent.
                    /*
                        Lo parsea para asignar permisos de lectura a las URIs enviadas para
                        todas las aplicaciones que puedan responder al Intent.
                    */
                    List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

                    // Recorremos las apps encontradas
                    for (ResolveInfo resolveInfo : resInfoList) {

                        // Obtenemos el nombre del paquete
                        String packageName = resolveInfo.activityInfo.packageName;

                        // Recorremos los ficheros incluidos en la URI
                        for (Uri uri : fileList) {

                            // Concedemos los permisos de lectura y escritura sobre la URI
                            grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                            // Añadimos el archivo a la lista
                            uris.add(uri);
                        }
                    }

                    // Todo correcto
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

                    // Lanzamos el Intent de vuelta, lanzando el resultado al mismo código de petición
                    startActivityForResult(intent, 1); // IntentRequest 1 - SignApp.
                }
            }

            // Comprobamos si ha ido bien
            if (!ret) {

                // Mostramos el error
                showMessage(getString(R.string.comm_send_sign_err));

                // Devolvemos al listado
                returnToFormList(true);
            }

        } catch (Exception ex) {

            // Usamos el método por defecto
            try {

                // Generamos la ruta interna al archivo
                String internalPath = FormStorage.Companion.getBaseDirPath() + filename;

                // Generamos el contenido del archivo
                ret = FileUtils.Companion.writeTextToPath(internalPath, base64File);
                // The fallback path is recorded as well, so onActivityResult or the failure branch
                // below can delete this file.
                signFilePath = internalPath;

                // Comprobamos si ha ido bien
                if (!ret) {
                    // Mostramos el error
                    showMessage(getString(R.string.comm_send_sign_err));

                    // Devolvemos al listado
                    returnToFormList(true);
                } else {
                    // Generamos el intent en base a un Action_Send
                    Intent intent = new Intent();
                    // In the fallback the Intent carries no URIs and no grants, only the encoded
                    // path of the file.
                    intent.setComponent(new ComponentName("com.aplicateca.sign", "com.welrotix.sign.ui.activities.LauncherActivity"));
                    // The same action is used so the receiving launcher handles both ways of
                    // starting it.
                    intent.setAction(Intent.ACTION_SEND);

                    // Añadimos la ruta codificada del archivo de parametros
                    intent.putExtra("param", StringUtils.base64Encode(internalPath));

                    // Lanzamos el Intent 1 - SignApp.
                    startActivityForResult(intent, 1);
                }
            } catch (Exception e) {

                // Borramos el archivo de parametros que no llega a la aplicación de firma
                FileUtils.Companion.deleteFile(signFilePath);

                // Mostramos un mensaje indicándolo
                showMessage(getString(R.string.comm_send_sign_err));
            }
        }
    }

    //endregion

    //--------------------------------------------------------------------------------------------------
    // Region de overrides de funciones de la interfaz
    //--------------------------------------------------------------------------------------------------
    //region Overrides de funciones de la interfaz

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Control para gestionar las diferentes acciones de la aplicación
        switch (requestCode) {
            // Request code 1 is used by both ways of starting the signing app, and the parameter
            // file is deleted whatever the result is.
            case 1: // Control del envío a la aplicación de firma

                // Borramos el archivo de parametros
                FileUtils.Companion.deleteFile(signFilePath);

                // Gestionamos la llamada en función del resultado
                switch (resultCode) {

                    // The sync is deferred until onResume, which runs after this callback when the
                    // screen comes back to the front.
                    case RESULT_OK: // El resultado fue correcto

                        // Marcamos para sincronizar al volver a la pantalla
                        pendingSync = true;
                        // Only the flag is set here; the sync itself runs in onResume.
                        break;
                    // A cancelled signing returns to a refreshed list; any other result code only
                    // removes the parameter file.
                    case RESULT_CANCELED: // El resultado fue incorrecto

                        // Recargamos el listado.
                        returnToFormList(true);
                        // returnToFormList already finishes this screen.
                        break;
                }
                // Other request codes are ignored.
                break;
        }
    }

    //endregion
}
