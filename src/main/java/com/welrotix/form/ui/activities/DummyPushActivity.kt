package com.welrotix.form.ui.activities

import android.os.Bundle
import com.welrotix.form.R
import com.welrotix.form.ui.helpers.BaseApplication
import com.welrotix.form.utilities.fcm.PushMessage
import com.welrotix.utilities.SystemUtils

/**
 * Clase usada para capturar el disparo de notificación desde la shade
 *
 * Cuando el usuario desliza la shade y presiona la notificación,
 * se lanza esta activity para procesar su contenido
 *
 * @see BaseActivity
 */
class DummyPushActivity : BaseActivity() {
	private var pushMessage: PushMessage? = null

	companion object {
		/**
		 * Marca el formulario del mensaje para abrir (tipo 1) o cerrar (tipo 2); también lo usa
		 * [receivers.PushReceiver] con la app en primer plano.
		 */
		fun applyPush(pushMessage: PushMessage) {
			// pushRedirectPending ends up true exactly when no form screen is active.
			if(!BaseActivity.isFormScreenActive()) {
				BaseApplication.pushRedirectPending = true
			} else {
				BaseApplication.pushRedirectPending = false
			}
			when (pushMessage.type) {
				1 -> {
					BaseApplication.pushFormIdToOpen = pushMessage.formId
				}
				2 -> {
					BaseApplication.pushFormIdsToClose.add(pushMessage.formId)
				}
			}
		}
	}

	/**
	 * Procesa los datos del push al iniciar la pantalla
	 */
	override fun startScreen() {
		handlePushData()
	}

	/**
	 * No procesa información adicional del estado
	 *
	 * @param bundle estado de la activity
	 */
	protected fun processExtras(bundle: Bundle?) {

	}

	/**
	 * En esta pantalla no se realiza ninguna redirección
	 */
	override fun redirectIfKiosk() {

	}

	/**
	 * Procesa la información recibida en el bundle
	 */
	protected fun handlePushData(){
		try {
			val extras = getIntent().extras!!
			// "Push_Data" must match the key FormFcmListenerService passes to putExtra; a missing
			// extra or another type throws here and is only logged.
			pushMessage = extras.get("Push_Data") as PushMessage
			prepareScreen()
			applyPush(pushMessage!!)
		} catch (e: Exception) {
			SystemUtils.logException(e)
		}
		// Runs whether or not parsing succeeded, so this activity always closes after one pass.
		finish();
	}

	override fun onCreate(bundle: Bundle?) {
		super.onCreate(bundle)
		setContentView(R.layout.activity_dummy_push)
		this.checkPermissionsAndStart()
		this.processExtras(bundle)
	}
}
