// Stand-in for MSAL's (Microsoft sign-in library) current-account result, which is not served.
package com.microsoft.identity.client;

/**
 * No getPriorAccount or didAccountChange, unlike MSAL.
 */
public interface ICurrentAccountResult {
    /** The signed-in account, or null when none is. */
    IAccount getCurrentAccount();
}
