// Stand-in for MSAL's (Microsoft sign-in library) single-account client interface, which is not
// served: the callbacks of SingleAccountPublicClientApplication's current-account and sign-out
// calls.
package com.microsoft.identity.client;

import com.microsoft.identity.client.exception.MsalException;

/**
 * Declares no methods, while MSAL's interface declares signIn, signOut and getCurrentAccount.
 */
public interface ISingleAccountPublicClientApplication extends IPublicClientApplication {

    interface CurrentAccountCallback {
        void onAccountLoaded(IAccount activeAccount);

        void onAccountChanged(IAccount priorAccount, IAccount currentAccount);

        void onError(MsalException exception);
    }

    interface SignOutCallback {
        void onSignOut();

        void onError(MsalException exception);
    }
}
