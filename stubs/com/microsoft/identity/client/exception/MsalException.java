// Stand-in for MSAL's (Microsoft sign-in library) exception, which is not served: the error that
// the stand-in sign-in client (PublicClientApplication) hands to its callbacks.
package com.microsoft.identity.client.exception;

/**
 * Carries no error code, unlike MSAL's.
 */
public class MsalException extends Exception {

    public MsalException(String message) {
        super(message);
    }

    public MsalException(String message, Throwable cause) {
        super(message, cause);
    }
}
