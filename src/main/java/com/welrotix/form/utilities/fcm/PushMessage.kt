package com.welrotix.form.utilities.fcm

import android.content.Context
import android.content.Intent
import org.json.JSONArray
import java.io.Serializable

/**
 * Representación de un mensaje recibido por FCM.
 *
 * @param intent el [Intent] recibido por el [FirebaseMessagingService]
 */
class PushMessage(intent: Intent) : Serializable {

	companion object

	/**
	 * Id del mensaje
	 */
	private var id = ""
	/**
	 * Remitente del mensaje
	 */
	private var from = ""
	/**
	 * Claves recursos de los Títulos
	 */
	private var titleResource = ""
	private var titleArgs = ArrayList<String>()
	/**
	 * Claves recurso del texto del mensaje
	 */
	private var bodyResource = ""
	private var bodyArgs = ArrayList<String>()
	/**
	 * Tipo del mensaje
	 */
	var type = -1
		private set
	/**
	 * Id del Formulario
	 */
	var formId: String = ""
		private set
	/**
	 * Tópico al que se envió el mensaje
	 */
	var topic: String = ""
		private set
	/**
	 * Momento en que se envío el menasje
	 */
	private var sentTime: Long = 0
	/**
	 * Obtiene el Texto del mensaje
	 */
	fun getBodyText(context: Context): String? {
		// getIdentifier returns 0 for an unknown key; getString(0) then throws and the fallback
		// text is returned.
		val resourceId = context.resources.getIdentifier(bodyResource, "string", context.packageName)
		return try {
			String.format(context.getString(resourceId), *bodyArgs.toArray())
		} catch (e: java.lang.Exception) {
			"Id $formId"
		}
	}
	/**
	 * Obtiene el Título del mensaje
	 */
	fun getTitleText(context: Context): String? {
		val resourceId = context.resources.getIdentifier(titleResource, "string", context.packageName)
		return try {
			String.format(context.getString(resourceId), *titleArgs.toArray())
		} catch (e: java.lang.Exception) {
			"Tipo $type"
		}
	}
	/**
	 * Constructuir de objeto
	 */
	init{
		val bundle = intent.extras!!
		id = bundle.getString("google.message_id") ?: ""
		from = bundle.getString("from") ?: ""
		// getLong gives 0 when the key is absent.
		sentTime = bundle.getLong("google.sent_time")
		// IdTipo must be numeric, otherwise toInt throws out of the constructor; a missing IdTipo
		// gives -1.
		type = (bundle.getString("IdTipo") ?: "-1").toInt()
		formId = bundle.getString("IdFormulario") ?: ""
		titleResource = bundle.getString("gcm.notification.title_loc_key") ?: ""
		try {
			// Any failure here is swallowed; args added before it are kept, and a missing string
			// leaves the list empty.
			val titleArgsJson = JSONArray(bundle.getString("gcm.notification.title_loc_args"))
			var i = 0
			while (i >= 0) {
				titleArgs.add(titleArgsJson.getString(i++))
				if (i > titleArgsJson.length()) break
			}
		} catch (e: Exception) {
		}
		bodyResource = bundle.getString("gcm.notification.body_loc_key") ?: ""
		try {
			val bodyArgsJson = JSONArray(bundle.getString("gcm.notification.body_loc_args"))
			var i = 0
			while (i >= 0) {
				bodyArgs.add(bodyArgsJson.getString(i++))
				if (i > bodyArgsJson.length()) break
			}
		} catch (e: Exception) {
		}
		// For example, from "/topics/news" gives topic "news".
		topic = bundle.getString("from") ?: ""
		topic = topic.replace("/topics/", "")
	}
}
