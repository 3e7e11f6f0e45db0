// Stand-in for MSAL's (Microsoft sign-in library) sign-in/token result, which is not served.
package com.microsoft.identity.client;

/**
 * MSAL's result also has getAccessToken.
 */
public interface IAuthenticationResult {
    IAccount getAccount();
}
