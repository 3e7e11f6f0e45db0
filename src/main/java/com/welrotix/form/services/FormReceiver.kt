package com.welrotix.form.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.welrotix.form.ui.activities.BaseActivity
import com.welrotix.form.ui.activities.FormDetailActivity
import com.welrotix.form.ui.activities.SynchronizedFormDetailActivity
import com.welrotix.utilities.SystemUtils
import java.util.Date

/**
 * Handles a form broadcast by logging its extras, flagging reception in the result extras and
 * passing the unique id to the activity that BaseActivity.getInstance returns. A
 * FormDetailActivity gets onSignCompleted and a SynchronizedFormDetailActivity gets onFormUpdated.
 * Any other activity, or none, is left untouched.
 */
class FormReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Passing true creates the result bundle when none exists, so the reception flag is always
        // set for later receivers and for the sender of an ordered broadcast.
        val bundle = getResultExtras(true)
        val documentId = intent.getIntExtra(SIGN_DOCUMENT_ID, -1)
        val uniqueId = intent.getStringExtra(SIGN_UNIQUE_ID)
        val state = intent.getIntExtra(SIGN_DOCUMENT_STATE, -1)
        val caller = intent.getStringExtra("PackageName")

        bundle.putBoolean(FORM_RECEPTION_OK, true)

        lastRequest = Date().toLocaleString()

        SystemUtils.logMessage("Caller: $caller, Unique id: $uniqueId, Document state: $state, " +
                "Document id: $documentId")

        val baseActivity = BaseActivity.getInstance()

        when (baseActivity) {
            is FormDetailActivity -> baseActivity.onSignCompleted(uniqueId)
            is SynchronizedFormDetailActivity -> baseActivity.onFormUpdated(uniqueId)
        }
    }

    companion object {
        private val FORM_RECEPTION_OK = "FormReceptionOk"
        private val SIGN_DOCUMENT_ID = "SignDocumentId"
        private val SIGN_UNIQUE_ID = "SignUniqueId"
        private val SIGN_DOCUMENT_STATE = "SignDocumentState"

        private var lastRequest = ""
    }
}
