package com.welrotix.form.comm.helpers.tasks

import android.content.Context
import app.form.request.CompanyInfoService
import app.response.CompanyInfoResponse
import com.welrotix.form.R
import com.welrotix.form.comm.helpers.callbacks.GetCompanyInfoCallback
import com.welrotix.form.comm.helpers.dialogs.Dialogger
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.onComplete
import org.jetbrains.anko.uiThread

class GetCompanyInfoTask(
        context: Context,
        val token: String,
        showProgress: Boolean
) {
    val context: Context
    private val dialogger by lazy {
        Dialogger(context)
    }
    val showProgress: Boolean

    fun execute(getCompanyInfoCallback: GetCompanyInfoCallback) {
        doAsync {
            uiThread {
                if (showProgress) {
                    dialogger.show(context.getString(R.string.comm_login_user))
                }
            }
            val response: CompanyInfoResponse = CompanyInfoService(context)
                    .fetchCompanyInfo(token)
            onComplete {
                if (showProgress) {
                    dialogger.dismiss()
                }
                when (response.code) {
                    0 -> getCompanyInfoCallback.onCompanyInfoReceived(response.data)
                    -700 -> getCompanyInfoCallback.onInvalidToken()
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
