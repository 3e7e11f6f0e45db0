/*
 * Fetches company information for a token off the main thread and reports the outcome through a
 * GetCompanyInfoCallback, optionally wrapping the request in a progress dialog. execute posts the
 * dialog to the UI thread, runs CompanyInfoService synchronously on the background thread, then in
 * the completion block hides the dialog and maps the result's error code to exactly one callback
 * method.
 */
package com.welrotix.form.comm.helpers.tasks

import android.content.Context
import app.form.request.CompanyInfoService
import app.response.ServiceResult
import com.welrotix.form.R
import listeners.GetCompanyInfoCallback
import messages.Dialogger
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.onComplete
import org.jetbrains.anko.uiThread

class GetCompanyInfoTask(
        context: Context,
        val token: String,
        showProgress: Boolean
) {
    val context: Context
    /**
     * The dialog helper is built on first use, which only happens when showProgress is true,
     * because both showing and hiding check it.
     */
    private val dialogger by lazy {
        Dialogger(context)
    }
    val showProgress: Boolean

    fun execute(getCompanyInfoCallback: GetCompanyInfoCallback) {
        doAsync {
            uiThread {
                if (showProgress) {
                    dialogger.showProgressDialog(context.getString(R.string.comm_login_user))
                }
            }
            // The show request is posted rather than awaited, so the fetch can start before the
            // dialog appears.
            val response: ServiceResult = CompanyInfoService(context)
                    .fetchCompanyInfo(token)
            onComplete {
                if (showProgress) {
                    dialogger.hideProgressDialog()
                }
                when (response.errorCode) {
                    0 -> getCompanyInfoCallback.onSuccess(response.data.toString())
                    -700 -> getCompanyInfoCallback.onNoNetwork()
                    else -> getCompanyInfoCallback.onError(response.exception?.message ?: "")
                }
            }
        }
    }

    companion object {
        private val TAG = GetCompanyInfoTask::class.simpleName
        private val HTTP_OK = 200
        private val HTTP_NOT_ACCEPTABLE = 406
        private val HTTP_NOT_FOUND = 404
        private val HTTP_UNAUTHORIZED = 401
        private val HTTP_BAD_REQUEST = 400
    }

    init {
        this.context = context
        this.showProgress = showProgress
    }
}
