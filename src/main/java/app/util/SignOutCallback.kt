/*
 * App-side listener that signOutWithCallback notifies on success or failure.
 */
package app.util

interface SignOutCallback {
    fun onSignOut()
    fun onFailure(exception: Exception)
}
