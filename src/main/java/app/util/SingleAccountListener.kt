/*
 * Callbacks for a single-account Microsoft identity client: its creation, account changes,
 * sign-out and errors.
 */
package app.util

import com.microsoft.identity.client.IAccount
import com.microsoft.identity.client.SingleAccountPublicClientApplication

interface SingleAccountListener {
    fun onError(exception: Exception)
    fun onAccountChanged(oldAccount: IAccount?, newAccount: IAccount?)
    fun onCreated(application: SingleAccountPublicClientApplication)
    fun onSignOut()
}
