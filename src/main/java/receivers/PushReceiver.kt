/*
 * Handles the broadcast fired from a push notification while the app is in the foreground. It
 * reads the push message from the intent, applies it, and then calls redirectIfKiosk on the
 * current base screen if there is one.
 */
package receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.welrotix.form.ui.activities.BaseActivity
import com.welrotix.form.ui.activities.DummyPushActivity
import com.welrotix.form.utilities.fcm.PushMessage
import com.welrotix.utilities.SystemUtils

/**
 * Recibe el broadcast "push action from" de la notificación que se muestra con la app en
 * primer plano, y aplica el mensaje a la pantalla abierta como [com.welrotix.form.ui.activities.DummyPushActivity]
 * lo hace con la app en segundo plano.
 */
class PushReceiver : BroadcastReceiver() {

	override fun onReceive(context: Context, intent: Intent) {
		try {
			// A missing extra, or one of another type, makes the cast throw, and the catch below
			// handles it.
			val pushMessage = intent.getSerializableExtra("Push_Data") as PushMessage
			DummyPushActivity.applyPush(pushMessage)
			// When there is no current BaseActivity instance, the safe call skips the redirect.
			BaseActivity.getInstance()?.redirectIfKiosk()
		} catch (e: Exception) {
			// Any exception is logged and swallowed here, so it does not escape onReceive.
			SystemUtils.logException(e)
		}
	}
}
