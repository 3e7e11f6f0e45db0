// Stand-in for MSAL's (Microsoft sign-in library) callback of a sign-in or token request, which is
// not served.
package com.microsoft.identity.client;

import com.microsoft.identity.client.exception.MsalException;

public interface AuthenticationCallback {
    void onSuccess(IAuthenticationResult authenticationResult);

    void onError(MsalException exception);

    void onCancel();
}
