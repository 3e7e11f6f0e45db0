/*
 * Performs a special action for a form on an AsyncTask and routes the result code to a
 * SendFormCallback. onPreExecute shows a progress dialog and onPostExecute hides it under the same
 * condition, so any dialog that was shown is also dismissed.
 */
package com.welrotix.form.comm.helpers.tasks

import android.content.Context
import android.os.AsyncTask
import app.form.request.FormActionService
import app.response.FormResult
import com.welrotix.form.R
import listeners.SendFormCallback
import messages.Dialogable
import com.welrotix.form.model.Form

class SendFormTask(
        private val context: Context,
        private val sendSpecialActionsFormCallback: SendFormCallback,
        private val dialogable: Dialogable?
) : AsyncTask<Any, Void, FormResult>() {
    private var dialogEnabled = true
    private var form: Form? = null
    private var fieldName: String? = null

    override fun doInBackground(vararg params: Any?): FormResult {
        // Exactly two arguments are expected, a Form then a field name String. Any other count
        // returns code -400 without calling the service, and onPostExecute reports that through
        // onSpecialActionError.
        return if (params.size != 2) {
            FormResult(-400)
        } else {
            form = params[0] as Form
            fieldName = params[1] as String
            FormActionService(context).performSpecialAction(form!!, fieldName!!)
        }
    }

    override fun onPostExecute(response: FormResult) {
        if (dialogable != null && dialogEnabled) {
            dialogable.hideProgressDialog()
        }
        when (response.code) {
            0 ->
                sendSpecialActionsFormCallback.onFormUpdated(response)

            -700 ->
                sendSpecialActionsFormCallback.onSpecialActionsNetworkError(response)

            else ->
                sendSpecialActionsFormCallback.onSpecialActionError(response)
        }
    }

    override fun onPreExecute() {
        if (dialogable != null && dialogEnabled) {
            dialogable.showProgressDialog(context.getString(R.string.comm_send_form))
        }
    }
}
