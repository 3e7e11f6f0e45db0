/*
 * App-side listener for sign-in outcomes, fed by signInWithCallback.
 */
package app.util

import com.microsoft.identity.client.IAuthenticationResult

interface SignInCallback {
    fun onSuccess(authenticationResult: IAuthenticationResult, idToken: String?)
    fun onFailure(exception: Exception)
    fun onCancel()
}
