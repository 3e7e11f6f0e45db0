/*
 * Extension functions that wrap the MSAL single-account client with the app's scope list and with
 * the app's SignInCallback and SignOutCallback interfaces. Token requests target the current
 * account and its authority. acquireTokenWithFallback first tries the silent, force-refreshing
 * request. When that throws, it switches to the interactive request started from the given
 * activity.
 */
@file:JvmName("MsalExtensions")

package app.util

import android.app.Activity
import com.microsoft.identity.client.AcquireTokenParameters
import com.microsoft.identity.client.AcquireTokenSilentParameters
import com.microsoft.identity.client.AuthenticationCallback
import com.microsoft.identity.client.IAuthenticationResult
import com.microsoft.identity.client.ISingleAccountPublicClientApplication
import com.microsoft.identity.client.SingleAccountPublicClientApplication
import com.microsoft.identity.client.exception.MsalException

fun SingleAccountPublicClientApplication.acquireTokenWithFallback(activity: Activity) {
    // Any exception from the silent call, not just MsalException, triggers the interactive
    // fallback. A successful silent result is discarded.
    try {
        acquireTokenSilently()
    } catch (e: Exception) {
        acquireTokenInteractive(activity)
    }
}

fun SingleAccountPublicClientApplication.acquireTokenInteractive(activity: Activity) {
    acquireToken(AcquireTokenParameters.Builder()
        .forAccount(currentAccount.currentAccount)
        .withScopes(AuthConfig.getScopes().toList())
        .fromAuthority(currentAccount.currentAccount.authority)
        .withCallback(object : AuthenticationCallback {
            override fun onCancel() {
            }

            override fun onError(exception: MsalException?) {
            }

            override fun onSuccess(authenticationResult: IAuthenticationResult?) {
            }
        })
        .startAuthorizationFromActivity(activity)
        .build()
    )
}

@Throws(MsalException::class, InterruptedException::class)
fun SingleAccountPublicClientApplication.acquireTokenSilently() {
    acquireTokenSilent(AcquireTokenSilentParameters.Builder()
        .forAccount(currentAccount.currentAccount)
        .withScopes(AuthConfig.getScopes().toList())
        .fromAuthority(currentAccount.currentAccount.authority)
        .forceRefresh(true)
        .build()
    )
}

fun SingleAccountPublicClientApplication.signInWithCallback(activity: Activity, signInCallback: SignInCallback) {
    // An empty string is passed as the login hint, so no user name is prefilled.
    signIn(activity, "", AuthConfig.getScopes(), object : AuthenticationCallback {
        override fun onCancel() {
            signInCallback.onCancel()
        }

        override fun onError(exception: MsalException) {
            signInCallback.onFailure(exception)
        }

        override fun onSuccess(authenticationResult: IAuthenticationResult) {
            // The id token is read from the signed-in account and passed alongside the full
            // result.
            val idToken = authenticationResult.account.idToken
            signInCallback.onSuccess(authenticationResult, idToken)
        }
    })
}

fun SingleAccountPublicClientApplication.signOutWithCallback(signOutCallback: SignOutCallback) {
    signOut(object : ISingleAccountPublicClientApplication.SignOutCallback {
        // MSAL sign-out results are forwarded one-to-one to the app's SignOutCallback.
        override fun onError(exception: MsalException) {
            signOutCallback.onFailure(exception)
        }
        override fun onSignOut() {
            signOutCallback.onSignOut()
        }
    })
}
