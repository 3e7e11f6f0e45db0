package com.welrotix.form.comm.helpers.tasks

import android.content.Context
import android.os.AsyncTask
import app.form.request.FormActionService
import app.response.FormResult
import com.welrotix.form.R
import com.welrotix.form.comm.helpers.callbacks.SendFormCallback
import com.welrotix.form.comm.helpers.dialogs.Dialogable
import com.welrotix.form.model.Form

class SendFormTask(
        private val context: Context,
        private val sendSpecialActionsFormCallback: SendFormCallback,
        private val dialogable: Dialogable?
) : AsyncTask<Any, Void, FormResult>() {
    private var dialogEnabled = true
    private var form: Form? = null
    private var token: String? = null

    override fun doInBackground(vararg params: Any?): FormResult {
        return if (params.size != 2) {
            FormResult(-400)
        } else {
            form = params[0] as Form
            token = params[1] as String
            FormActionService(context).performSpecialAction(form!!, token!!)
        }
    }

    override fun onPostExecute(response: FormResult) {
        if (dialogable != null && dialogEnabled) {
            dialogable.hideDialog()
        }
        when (response.code) {
            0 ->
                sendSpecialActionsFormCallback.onFormSent(formResult = response)

            -700 ->
                sendSpecialActionsFormCallback.onInvalidToken(response)

            -501, -500 ->
                sendSpecialActionsFormCallback.onFormRejected(formResult = response)

            else ->
                sendSpecialActionsFormCallback.onError(throwable = response.exception)
        }
    }

    override fun onPreExecute() {
        if (dialogable != null && dialogEnabled) {
            dialogable.showDialog(context.getString(R.string.comm_send_form))
        }
    }
}
