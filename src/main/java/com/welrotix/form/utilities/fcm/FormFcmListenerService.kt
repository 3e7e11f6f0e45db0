/*
 * Receives raw FCM intents, keeps only those sent to the stored user topic, and turns each kept
 * one into a system notification. handleIntent parses a PushMessage and compares its topic with
 * the saved userTopic; a mismatch unsubscribes from that topic, and a match goes to
 * processMessage. processMessage prepares FormEngine, session and storage, makes sure the channel
 * exists, then picks the notification style from whether the app is in the background. The
 * background notification opens DummyPushActivity with the message under "Push_Data", which
 * records the form to open or close only when tapped. The foreground notification records it in
 * BaseApplication at once and fires a broadcast when tapped. currentActivity is shared between the
 * two steps and refreshed from BaseActivity.getInstance.
 */
package com.welrotix.form.utilities.fcm

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.welrotix.form.R
import com.welrotix.form.ui.activities.BaseActivity
import com.welrotix.form.ui.activities.DummyPushActivity
import com.welrotix.form.ui.activities.FormListActivity
import com.welrotix.form.ui.helpers.BaseApplication
import com.welrotix.form.utilities.FormEngine
import com.welrotix.utilities.SystemUtils
import app.util.FormLauncher
import app.util.FormStorage
import app.util.ImageUtils

/**
 * Servicio para escuchar la recepción de mensajes remotos.
 *
 */
class FormFcmListenerService : FirebaseMessagingService() {

	companion object {
		/**
		 * Used both to create the channel and on every builder; on Android O and later a
		 * notification posted to a channel that does not exist is not shown.
		 */
		private const val FORM_CHANNEL_ID = "com.welrotix.form"
	}
	/**
	 * Instancia del la [BaseActivity] actual del aplicativo. Se obtiene el apuntador de [BaseActivity.getInstance]
	 */
	private var currentActivity: BaseActivity? = null

	/**
	 * Los mensajes se procesan desde [handleIntent]; aquí no se hace nada
	 */
	override fun onMessageReceived(message: RemoteMessage) {

	}

	/**
	 * Muestra una notificación.
	 */
	private fun showNotification(message: PushMessage) {
		val notificationTitle = message.getTitleText(BaseApplication.getInstance())
		val notificationText = message.getBodyText(BaseApplication.getInstance())
		// Milliseconds truncated to Int serve as both the PendingIntent request code and the
		// notification id, so each push gets its own entry instead of replacing the previous one.
		val code: Int = System.currentTimeMillis().toInt()
		try {
			val intent = Intent(this, DummyPushActivity::class.java)
			intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
			intent.putExtra("Push_Data", message)
			// FLAG_IMMUTABLE only exists from API 23; FLAG_UPDATE_CURRENT replaces the extras of a
			// matching PendingIntent.
			val pendingIntent = PendingIntent.getActivity(this, code, intent, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT)

			val notificationBuilder = NotificationCompat.Builder(this, FORM_CHANNEL_ID)
				.setSmallIcon(R.drawable.icon_form)
				.setOngoing(false)
				.setAutoCancel(true)
				.setContentTitle(notificationTitle)
				.setContentText(notificationText)
				.setContentIntent(pendingIntent)
				.setStyle(NotificationCompat.BigTextStyle().bigText(notificationText))
			notificationBuilder.setChannelId(FORM_CHANNEL_ID)
			val notification = notificationBuilder.build()

			val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
			notificationManager.notify(code, notification)
			SystemUtils.logMessage("createNotification: nueva notificacion")
		} catch (e: java.lang.Exception) {
			SystemUtils.logWithThrowable("createNotification: error", e)
		}
	}

	/**
	 * Muestra una notificación avanzada en el caso donde la app esté en *foreground*
	 */
	private fun showForegroundNotification(message: PushMessage) {
		val title = message.getTitleText(BaseApplication.getInstance())
		val messageContent = message.getBodyText(BaseApplication.getInstance())
		val code = System.currentTimeMillis().toInt()
		var intent: Intent?
		try {
			// currentActivity here still holds the value set by processMessage just before this
			// call. Type 1 on the form list stores the placeholder "dummy" rather than the form
			// id; types other than 1 or 2 record nothing.
			when (message.type) {
				1 -> {
					if (currentActivity is FormListActivity) {
						BaseApplication.pushFormIdToOpen = "dummy"
					} else {
						BaseApplication.pushFormIdToOpen = message.formId
					}
				}
				2 -> {
					BaseApplication.pushFormIdsToClose.add(message.formId)
				}
			}
			currentActivity = BaseActivity.getInstance()
			val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				(PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
			else
				PendingIntent.FLAG_UPDATE_CURRENT
			val notificationBuilder = NotificationCompat.Builder(this, FORM_CHANNEL_ID)
				.setSmallIcon(R.drawable.icon_form)
				.setOngoing(false)
				.setAutoCancel(true)
				.setContentTitle(title)
				.setContentText(messageContent)
				.setStyle(NotificationCompat.BigTextStyle().bigText(messageContent))
			notificationBuilder.setChannelId(FORM_CHANNEL_ID)
			// An implicit broadcast carrying the message is sent on tap, not an activity start.
			intent = Intent("push action from")
				.putExtra("Push_Data", message)
			val pendingIntent = PendingIntent.getBroadcast(this, code, intent, flags)
			notificationBuilder.setContentIntent(pendingIntent)
			val notification = notificationBuilder.build()
			// Same effect as setAutoCancel above, applied again on the built notification.
			notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL

			val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
			notificationManager.notify(code, notification)
			SystemUtils.logMessage("createForegroundNotification: nueva notificacion")
		} catch (e: Exception) {
			SystemUtils.logWithThrowable("createForegroundNotification: error", e)
		}
	}

	/**
	 * Procesa el menasje recibido
	 * @param message objeto [PushMessage] recibido por el evento del sistema operativo
	 */
	private fun processMessage(message: PushMessage) {
		try {
			currentActivity = BaseActivity.getInstance()
			// In the foreground the notification is a broadcast plus redirectIfKiosk; in the
			// background it opens DummyPushActivity.
			val isBackground = ImageUtils.isAppInBackground(this)
			// The context must be set before preferences is first read, or its lazy initializer
			// throws EngineNotInitializedException.
			FormEngine.setContext(applicationContext)
			BaseApplication.formEngine = FormEngine.preferences
			FormLauncher.syncSession(applicationContext)
			FormStorage.initStorage(applicationContext)
			SystemUtils.logMessage("processMessage: background = $isBackground")
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// Runs on every push; creating a channel that already exists does not reset the
				// settings the user chose for it.
				val mChannel = NotificationChannel(FORM_CHANNEL_ID, "Form", NotificationManager.IMPORTANCE_DEFAULT)
				mChannel.setShowBadge(false)
				val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
				notificationManager.createNotificationChannel(mChannel)
			}
			if (!isBackground) {
				showForegroundNotification(message)
				// Throws if no BaseActivity instance exists; the catch below logs it after the
				// notification has already been posted.
				currentActivity!!.redirectIfKiosk()
			} else {
				showNotification(message)
			}
		} catch (e: Exception) {
			SystemUtils.logWithThrowable("error en el procesamiento del push", e)
		}
	}

	/**
	 * Recibe los intents de push, salvo los de nuevo token, y procesa los del tópico del usuario
	 */
	override fun handleIntent(intent: Intent) {
		// super.handleIntent is never called, so the default FirebaseMessagingService dispatch,
		// including onMessageReceived, does not run for any intent.
		if (intent.action != "com.google.firebase.messaging.NEW_TOKEN") {
			SystemUtils.logMessage("Push received")
			try {
				// Throws when the intent has no extras or IdTipo is not numeric; such pushes are
				// only logged.
				val pushMessage = PushMessage(intent)
				BaseApplication.formEngine = FormEngine.preferences
				val userTopic: String? = BaseApplication.formEngine.userTopic
				// A null userTopic never matches, so no message is shown then; non-matching topics
				// are unsubscribed instead.
				if (pushMessage.topic != userTopic) {
					FirebaseMessaging.getInstance()
						.unsubscribeFromTopic(pushMessage.topic)
				} else {
					processMessage(pushMessage)
				}
			} catch (e: Exception) {
				SystemUtils.logWithThrowable("parseMessageException", e)
			}
		}
	}
}
