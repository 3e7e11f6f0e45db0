/*
 * Builds the MSAL single-account client from a configuration resource and reports back through a
 * SingleAccountListener after the signed-in account has been looked up. createSingleAccountApp
 * starts the asynchronous creation. loadCurrentAccount then queries the current account and
 * forwards the result. A loaded account triggers onCreated, and a changed account triggers
 * onAccountChanged followed by onSignOut. Errors from both creation and account loading go to
 * onError. getScopes supplies the scope list that the token and sign-in extensions reuse.
 */
package app.util

import android.content.Context
import com.microsoft.identity.client.IAccount
import com.microsoft.identity.client.IPublicClientApplication
import com.microsoft.identity.client.ISingleAccountPublicClientApplication
import com.microsoft.identity.client.PublicClientApplication
import com.microsoft.identity.client.SingleAccountPublicClientApplication
import com.microsoft.identity.client.exception.MsalException
import java.util.Timer
import java.util.TimerTask

class AuthConfig {
    companion object AuthHelper {
        /**
         * This single scope is requested by every sign-in and token call. getScopes hands out this
         * same array, so callers must not modify it.
         */
        private val scopes = arrayOf("User.Read")

        private const val authority = "https://login.microsoftonline.com/common"

        fun createSingleAccountApp(applicationContext: Context, configResId: Int, createClientApplicationCallback: SingleAccountListener) {
            PublicClientApplication.createSingleAccountPublicClientApplication(
                applicationContext, configResId, object : IPublicClientApplication.ISingleAccountApplicationCreatedListener {
                    override fun onCreated(application: ISingleAccountPublicClientApplication) {
                        loadCurrentAccount(application as SingleAccountPublicClientApplication, createClientApplicationCallback)
                    }

                    override fun onError(exception: MsalException) {
                        createClientApplicationCallback.onError(exception)
                    }
                })
        }

        private fun loadCurrentAccount(application: SingleAccountPublicClientApplication, createClientApplicationCallback: SingleAccountListener) {
            application.getCurrentAccountAsync(object : ISingleAccountPublicClientApplication.CurrentAccountCallback {
                override fun onAccountLoaded(activeAccount: IAccount?) {
                    // onCreated runs on a fresh Timer thread with zero delay instead of on the
                    // MSAL callback thread. The loaded account itself is not passed on.
                    Timer().schedule(object : TimerTask() {
                        override fun run() {
                            createClientApplicationCallback.onCreated(application)
                        }
                    }, 0)
                }
                override fun onAccountChanged(priorAccount: IAccount?, currentAccount: IAccount?) {
                    createClientApplicationCallback.onAccountChanged(priorAccount, currentAccount)
                    createClientApplicationCallback.onSignOut()
                }
                override fun onError(exception: MsalException) {
                    createClientApplicationCallback.onError(exception)
                }
            })
        }

        fun getScopes(): Array<String> {
            return scopes
        }
    }
}
