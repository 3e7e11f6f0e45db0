/*
 * Holds the signed-in session and mirrors each field into preferences from
 * EncryptedPreferencesHelper. The session covers login info, user, company properties, device ids,
 * push id, sync dates and the messaging topic. Every setter writes its value and then reads it
 * back, so the in-memory field holds what storage returned. restoreAll reloads every field and
 * falls back to defaults when a read throws. updateSession compares the incoming login and user
 * with the current ones, wipes storage through clearSession when either differs, and keeps the
 * Firebase messaging topic subscription in step.
 */
package app.util

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import androidx.core.content.ContextCompat
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.welrotix.form.R
import com.welrotix.form.model.CompanyProperties
import com.welrotix.form.model.LoginInfo
import com.welrotix.form.model.User
import com.welrotix.utilities.EncryptedPreferencesHelper
import com.welrotix.utilities.SystemUtils
import com.welrotix.utilities.clearPreferences
import com.welrotix.utilities.getData
import com.welrotix.utilities.setData
import java.util.Date

/**
 * The context is used for the preferences, the default User, Firebase initialization and the
 * fallback company color.
 */
class SessionManager(private val context: Context) {

    /**
     * One preference key for each persisted field.
     */
    companion object {
        private const val KEY_USER_INFO = "user_info"
        private const val KEY_LOGIN_INFO = "login_info"
        private const val KEY_LAST_CHANGE = "last_change"
        private const val KEY_LAST_DRAFT_CHANGE = "last_draft_change"
        private const val KEY_LAST_FINISHED_FORMS_CHANGE = "last_finished_forms_change"
        private const val KEY_LAST_SIGN_PENDING_FORMS_CHANGE = "last_sign_pending_forms_change"
        private const val KEY_FINGERPRINT = "fingerprint"
        private const val KEY_IMEI = "imei"
        private const val KEY_ANDROIDID = "android_id"
        private const val KEY_MAC = "mac"
        private const val KEY_PUSH_ID = "push_id"
        private const val KEY_PUSH_ID_VALIDATED = "push_id_validated"
        private const val KEY_COMPANY_PROPERTIES = "company_properties"
        private const val KEY_LAST_TEMPLATE_DRAFT_CHANGE = "last_template_draft_change"
        private const val KEY_USER_TOPIC = "userTopic"
    }

    /**
     * Created once per instance; every read and write goes through the getData and setData
     * extensions on this object.
     */
    private val prefs: SharedPreferences = EncryptedPreferencesHelper.getPreferences(context)

    /**
     * Time zero is the default for every sync date and is the value each clean method writes.
     */
    private val EPOCH_DATE = Date(0)
    private val EMPTY_LOGIN_INFO = LoginInfo("", "", "")
    /**
     * Built from the context at construction. It is the fallback user when nothing is stored or a
     * read fails, and the user that setUser's recovery rebuilds with.
     */
    private val DEFAULT_USER = User(context)
    private val DEFAULT_COMPANY_PROPERTIES = CompanyProperties()
    private val DEFAULT_FINGERPRINT = false

    /**
     * The public fields below change only through the setters, which route every value through
     * storage first.
     */
    var loginInfo: LoginInfo = EMPTY_LOGIN_INFO
        private set

    var user: User = DEFAULT_USER
        private set

    var companyProperties: CompanyProperties = DEFAULT_COMPANY_PROPERTIES
        private set

    var imei = ""
        private set

    var androidId = ""
        private set

    var mac = ""
        private set

    var userTopic = ""
        private set

    var isFingerprintEnabled = DEFAULT_FINGERPRINT
        private set

    /**
     * Whether a sign-in is under way; the login screen clears it when it shows.
     */
    var isLoggingIn = false

    /**
     * Sync dates, all starting at EPOCH_DATE; each is persisted under its own key.
     */
    var lastChange = EPOCH_DATE
        private set

    /**
     * Sent to the server through lastDraftChangeForServer.
     */
    private var lastDraftChange = EPOCH_DATE

    var lastTemplateDraftChange = EPOCH_DATE
        private set

    var lastFinishedFormsChange = EPOCH_DATE
        private set

    var lastSignPendingFormsChange = EPOCH_DATE
        private set

    /**
     * Kept in step with storage by setPushId and setPushIdValidated.
     */
    private var pushId = ""
    private var pushIdValidated = false

    /**
     * Whether setUser is wiping and rebuilding the session after a storage failure.
     */
    private var recoveringUser = false

    /**
     * Adds one second to the stored draft date. For example, a stored time of 5000 ms gives 6000
     * ms, and the epoch default gives 1000 ms.
     */
    val lastDraftChangeForServer: Date
        get() = Date(lastDraftChange.time + 1000)

    /**
     * Each restore method follows the same pattern. It reads through getData with a default and
     * passes the result to the matching setter, which writes it back and rereads it. On an
     * exception it logs the error and sets the default.
     */
    private fun restorePushId() {
        try {
            setPushId(prefs.getData(KEY_PUSH_ID, ""))
        } catch (e: Exception) {
            SystemUtils.logException(e)
            setPushId("")
        }
    }

    private fun restoreUserTopic() {
        try {
            setUserTopic(prefs.getData(KEY_USER_TOPIC, ""))
        } catch (e: Exception) {
            SystemUtils.logException(e)
            setUserTopic("")
        }
    }

    private fun restoreUser() {
        try {
            // If storing the user fails, setUser wipes and rebuilds the session. The restoreAll
            // nested in that rebuild reaches setUser again, finds recoveringUser set and keeps
            // DEFAULT_USER instead of wiping a second time.
            setUser(prefs.getData(KEY_USER_INFO, DEFAULT_USER))
        } catch (e: Exception) {
            SystemUtils.logException(e)
            setUser(DEFAULT_USER)
        }
    }

    /**
     * Initializes Firebase and unsubscribes from the current topic, if there is one. It then
     * subscribes to a topic built from the login and user id and stores it, or stores an empty
     * topic when the user is null. Any exception is logged, and the stored topic stays as it was
     * when the failure happened.
     */
    private fun updateTopicSubscription(user: User?, loginInfo: LoginInfo) {
        try {
            FirebaseApp.initializeApp(context)
            if (userTopic != "") {
                FirebaseMessaging.getInstance().unsubscribeFromTopic(userTopic)
                SystemUtils.logWithContext("Eliminado Topic " + userTopic)
            }
            if (user != null) {
                // For example, login "acme" with user id 42 gives "form_acme_42".
                val newUserTopic = "form_" + loginInfo.login + "_" + user.id
                FirebaseMessaging.getInstance().subscribeToTopic(newUserTopic)
                SystemUtils.logWithContext("Suscrito Topic $newUserTopic")
                setUserTopic(newUserTopic)
            } else {
                setUserTopic("")
            }
        } catch (e: Exception) {
            SystemUtils.logWithThrowable("", e)
        }
    }

    private fun restoreCompanyProperties() {
        try {
            setCompanyProperties(prefs.getData(KEY_COMPANY_PROPERTIES, DEFAULT_COMPANY_PROPERTIES))
        } catch (e: Exception) {
            SystemUtils.logException(e)
            setCompanyProperties(DEFAULT_COMPANY_PROPERTIES)
        }
    }

    private fun restoreAndroidId() {
        try {
            setAndroidId(prefs.getData(KEY_ANDROIDID, ""))
        } catch (e: Exception) {
            SystemUtils.logException(e)
            setAndroidId("")
        }
    }

    private fun restoreFingerprint() {
        try {
            setFingerprint(prefs.getData(KEY_FINGERPRINT, DEFAULT_FINGERPRINT))
        } catch (e: Exception) {
            SystemUtils.logException(e)
            setFingerprint(DEFAULT_FINGERPRINT)
        }
    }

    private fun restoreImei() {
        try {
            setImei(prefs.getData(KEY_IMEI, ""))
        } catch (e: Exception) {
            SystemUtils.logException(e)
            setImei("")
        }
    }

    private fun restorePushIdValidated() {
        try {
            setPushIdValidated(prefs.getData(KEY_PUSH_ID_VALIDATED, false))
        } catch (e: Exception) {
            SystemUtils.logException(e)
            setPushIdValidated(false)
        }
    }

    private fun restoreLastDraftChange() {
        try {
            setLastDraftChange(prefs.getData(KEY_LAST_DRAFT_CHANGE, EPOCH_DATE))
        } catch (e: Exception) {
            SystemUtils.logException(e)
            setLastDraftChange(EPOCH_DATE)
        }
    }

    private fun restoreLastFinishedFormsChange() {
        try {
            setLastFinishedFormsChange(prefs.getData(KEY_LAST_FINISHED_FORMS_CHANGE, EPOCH_DATE))
        } catch (e: Exception) {
            SystemUtils.logException(e)
            setLastFinishedFormsChange(EPOCH_DATE)
        }
    }

    private fun restoreLastSignPendingFormsChange() {
        try {
            setLastSignPendingFormsChange(prefs.getData(KEY_LAST_SIGN_PENDING_FORMS_CHANGE, EPOCH_DATE))
        } catch (e: Exception) {
            SystemUtils.logException(e)
            setLastSignPendingFormsChange(EPOCH_DATE)
        }
    }

    private fun restoreLastChange() {
        try {
            setLastChange(prefs.getData(KEY_LAST_CHANGE, EPOCH_DATE))
        } catch (e: Exception) {
            SystemUtils.logException(e)
            setLastChange(EPOCH_DATE)
        }
    }

    private fun restoreLastTemplateDraftChange() {
        try {
            setLastTemplateDraftChange(prefs.getData(KEY_LAST_TEMPLATE_DRAFT_CHANGE, EPOCH_DATE))
        } catch (e: Exception) {
            SystemUtils.logException(e)
            setLastTemplateDraftChange(EPOCH_DATE)
        }
    }

    private fun restoreLoginInfo() {
        try {
            setLoginInfo(prefs.getData(KEY_LOGIN_INFO, EMPTY_LOGIN_INFO))
        } catch (e: Exception) {
            SystemUtils.logException(e)
            setLoginInfo(EMPTY_LOGIN_INFO)
        }
    }

    private fun restoreMac() {
        try {
            setMac(prefs.getData(KEY_MAC, ""))
        } catch (e: Exception) {
            SystemUtils.logException(e)
            setMac("")
        }
    }

    fun restoreAll() {
        // Login info is restored first so that setUser's recovery, which rebuilds under
        // this.loginInfo, uses the stored login rather than the empty default.
        restoreLoginInfo()
        restoreUser()
        restoreCompanyProperties()
        restoreLastChange()
        restoreLastTemplateDraftChange()
        restoreLastDraftChange()
        restoreLastSignPendingFormsChange()
        restoreLastFinishedFormsChange()
        restoreFingerprint()
        restorePushId()
        restorePushIdValidated()
        restoreImei()
        restoreMac()
        restoreAndroidId()
        restoreUserTopic()
    }

    /**
     * Returns true only when the session was wiped because the login info or user changed.
     */
    fun updateSession(newLoginInfo: LoginInfo, newUser: User?, newCompanyProperties: CompanyProperties?): Boolean {
        var loginChanged = false

        // Subscribes before comparing; a null user keeps the current topic. If the session is then
        // cleared, clearSession drops this topic, so the same call is repeated after the reset.
        if (newUser != null) updateTopicSubscription(newUser, newLoginInfo)
        // The user and company properties before a possible reset are kept when no new ones are
        // given
        val previousUser = user
        val previousCompanyProperties = companyProperties
        // For example, equal login info and a user whose idEquals matches keep the stored dates
        // and return false. A different login wipes every stored field, including the sync dates,
        // before the new values are written.
        if (loginInfo != newLoginInfo || (newUser != null && !user.idEquals(newUser))) {
            clearSession()
            loginChanged = true
            updateTopicSubscription(newUser, newLoginInfo)
        }
        // Unlike most setters, setLoginInfo does not catch storage exceptions, so a failure here
        // reaches the caller.
        setLoginInfo(newLoginInfo)
        // A storage failure inside setUser can start a recovery that calls updateSession again
        // from within this call.
        setUser(newUser ?: previousUser)
        // A null argument stores the previous value again, even after a reset.
        setCompanyProperties(newCompanyProperties ?: previousCompanyProperties)
        return loginChanged
    }

    /**
     * Delegates unchanged to updateSession and returns its result.
     */
    fun saveSession(newLoginInfo: LoginInfo, newUser: User?, newCompanyProperties: CompanyProperties?): Boolean =
        updateSession(newLoginInfo, newUser, newCompanyProperties)

    /**
     * Rereads every field from storage.
     */
    fun reload() = restoreAll()

    /* The sync dates under the names the requests, responses and SyncTask use. */
    fun getLastTemplatesUpdate(): Date = lastChange
    fun getLastTemplatesWithDraftUpdate(): Date = lastTemplateDraftChange
    /**
     * Only this getter adds the one-second offset; getDraftsLastModified returns the stored draft
     * date unchanged.
     */
    fun getLastDraftsUpdate(): Date = lastDraftChangeForServer
    fun getLastCompletedFormsUpdate(): Date = lastFinishedFormsChange
    fun getLastPendingSignUpdate(): Date = lastSignPendingFormsChange
    fun getTemplatesLastModified(): Date = lastChange
    fun getOtherTemplatesLastModified(): Date = lastTemplateDraftChange
    fun getDraftsLastModified(): Date = lastDraftChange
    fun getFormsLastModified(): Date = lastFinishedFormsChange
    fun getRefreshedFormsLastModified(): Date = lastSignPendingFormsChange
    fun updateTemplatesDate(date: Date) = setLastChange(date)
    fun updateDraftTemplatesDate(date: Date) = setLastTemplateDraftChange(date)
    fun updateFormsDate(date: Date) = setLastDraftChange(date)
    fun updateFormListDate(date: Date) = setLastFinishedFormsChange(date)
    fun updateFormRefreshDate(date: Date) = setLastSignPendingFormsChange(date)

    fun clearSession() {
        // The unsubscribe must run before the wipe, because restoreAll afterwards reloads an empty
        // topic and the old topic name would be lost.
        unsubscribeUserTopic()
        prefs.clearPreferences()
        restoreAll()
    }

    /**
     * Each clean method writes EPOCH_DATE through the matching setter, so the reset is persisted
     * as well as held in memory.
     */
    fun cleanLastDraftChange() {
        setLastDraftChange(EPOCH_DATE)
    }

    fun cleanLastFinishedFormsChange() {
        setLastFinishedFormsChange(EPOCH_DATE)
    }

    fun cleanLastSignPendingFormsChange() {
        setLastSignPendingFormsChange(EPOCH_DATE)
    }

    fun cleanLastChange() {
        setLastChange(EPOCH_DATE)
    }

    fun cleanLastTemplateDraftChange() {
        setLastTemplateDraftChange(EPOCH_DATE)
    }

    fun unsubscribeUserTopic() {
        // The stored topic is emptied even when nothing was subscribed; exceptions from the
        // messaging call are not caught here.
        if (userTopic != "") {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(userTopic)
            SystemUtils.logWithContext("Eliminado Topic " + userTopic)
        }
        setUserTopic("")
    }

    /**
     * The setters below share one pattern. The value is written with its default and then read
     * back into the field. If either step throws, the exception is swallowed and the field keeps
     * its previous value.
     */
    fun setAndroidId(androidId: String) {
        try {
            prefs.setData(KEY_ANDROIDID, androidId, "")
            this.androidId = prefs.getData(KEY_ANDROIDID, "")
        } catch (e: Exception) {
        }
    }

    fun setCompanyProperties(companyProperties: CompanyProperties) {
        try {
            prefs.setData(KEY_COMPANY_PROPERTIES, companyProperties, DEFAULT_COMPANY_PROPERTIES)
            this.companyProperties = prefs.getData(KEY_COMPANY_PROPERTIES, DEFAULT_COMPANY_PROPERTIES)
        } catch (e: Exception) {
        }
    }

    fun setFingerprint(fingerprint: Boolean) {
        try {
            prefs.setData(KEY_FINGERPRINT, fingerprint, DEFAULT_FINGERPRINT)
            this.isFingerprintEnabled = prefs.getData(KEY_FINGERPRINT, DEFAULT_FINGERPRINT)
        } catch (e: Exception) {
        }
    }

    fun setImei(imei: String) {
        try {
            prefs.setData(KEY_IMEI, imei, "")
            this.imei = prefs.getData(KEY_IMEI, "")
        } catch (e: Exception) {
        }
    }

    fun setLastDraftChange(lastDraftChange: Date) {
        try {
            prefs.setData(KEY_LAST_DRAFT_CHANGE, lastDraftChange, EPOCH_DATE)
            this.lastDraftChange = prefs.getData(KEY_LAST_DRAFT_CHANGE, EPOCH_DATE)
        } catch (e: Exception) {
        }

    }

    fun setLastFinishedFormsChange(lastFinishedFormsChange: Date) {
        try {
            prefs.setData(KEY_LAST_FINISHED_FORMS_CHANGE, lastFinishedFormsChange, EPOCH_DATE)
            this.lastFinishedFormsChange = prefs.getData(KEY_LAST_FINISHED_FORMS_CHANGE, EPOCH_DATE)
        } catch (e: Exception) {
        }

    }

    fun setLastSignPendingFormsChange(lastSignPendingFormsChange: Date) {
        try {
            prefs.setData(KEY_LAST_SIGN_PENDING_FORMS_CHANGE, lastSignPendingFormsChange, EPOCH_DATE)
            this.lastSignPendingFormsChange = prefs.getData(KEY_LAST_SIGN_PENDING_FORMS_CHANGE, EPOCH_DATE)
        } catch (e: Exception) {
        }

    }

    fun setLastChange(lastChange: Date) {
        try {
            prefs.setData(KEY_LAST_CHANGE, lastChange, EPOCH_DATE)
            this.lastChange = prefs.getData(KEY_LAST_CHANGE, EPOCH_DATE)
        } catch (e: Exception) {
        }

    }

    fun setLastTemplateDraftChange(lastTemplateDraftChange: Date) {
        try {
            prefs.setData(KEY_LAST_TEMPLATE_DRAFT_CHANGE, lastTemplateDraftChange, EPOCH_DATE)
            this.lastTemplateDraftChange = prefs.getData(KEY_LAST_TEMPLATE_DRAFT_CHANGE, EPOCH_DATE)
        } catch (e: Exception) {
        }

    }

    fun setLoginInfo(loginInfo: LoginInfo) {
        prefs.setData(KEY_LOGIN_INFO, loginInfo, EMPTY_LOGIN_INFO)
        this.loginInfo = prefs.getData(KEY_LOGIN_INFO, EMPTY_LOGIN_INFO)
    }

    fun setMac(mac: String) {
        try {
            prefs.setData(KEY_MAC, mac, "")
            this.mac = prefs.getData(KEY_MAC, "")
        } catch (e: Exception) {
        }

    }

    fun setPushId(pushId: String) {
        try {
            prefs.setData(KEY_PUSH_ID, pushId, "")
            this.pushId = prefs.getData(KEY_PUSH_ID, "")
        } catch (e: Exception) {
        }

    }

    fun setPushIdValidated(pushIdValidated: Boolean) {
        try {
            prefs.setData(KEY_PUSH_ID_VALIDATED, pushIdValidated, false)
            this.pushIdValidated = prefs.getData(KEY_PUSH_ID_VALIDATED, false)
        } catch (e: Exception) {
        }

    }

    fun getCompanyColor(): Int {
        val company = user.company
        // Falls back to the resource color when the user has no company or the company has no
        // color.
        return company?.color ?: ContextCompat.getColor(context, R.color.company_color)
    }

    fun getCompanyLogo(): Bitmap? {
        val company = user.company
        // Null when the user has no company or the company has no logo.
        return company?.bitmapLogo
    }

    fun setUserTopic(userTopic: String) {
        try {
            prefs.setData(KEY_USER_TOPIC, userTopic, "")
            this.userTopic = prefs.getData(KEY_USER_TOPIC, "")
        } catch (e: Exception) {
        }
    }

    /**
     * On a storage failure the session is wiped. It is then rebuilt with the default user and
     * company properties under the login info restored after the wipe. A failure during that
     * rebuild keeps the default user in memory and does not wipe again.
     */
    fun setUser(user: User) {
        try {
            prefs.setData(KEY_USER_INFO, user, DEFAULT_USER)
            this.user = prefs.getData(KEY_USER_INFO, DEFAULT_USER)
        } catch (e: Exception) {
            // Reaching this point while recovering means a nested setUser call, from restoreAll or
            // updateSession during the rebuild, also failed.
            if (recoveringUser) {
                this.user = DEFAULT_USER
                return
            }
            recoveringUser = true
            try {
                clearSession()
                updateSession(this.loginInfo, DEFAULT_USER, DEFAULT_COMPANY_PROPERTIES)
            } finally {
                // Reset in finally so that a later storage failure can start a fresh recovery even
                // if the rebuild throws.
                recoveringUser = false
            }
        }
    }
}
