// Stand-in for MSAL's (Microsoft sign-in library) account, which is not served: a signed-in
// account of the stand-in client (see SingleAccountPublicClientApplication for its ID token).
package com.microsoft.identity.client;

/**
 * MSAL's IAccount also has getUsername and getTenantId.
 */
public interface IAccount {
    /** The ID token (a JWT) of the account's last sign-in. */
    String getIdToken();

    /** The authority (sign-in address of the account's tenant) it signed in with. */
    String getAuthority();
}
