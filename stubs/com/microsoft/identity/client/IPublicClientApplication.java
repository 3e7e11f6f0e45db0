// Stand-in for MSAL's (Microsoft sign-in library) client interface, which is not served: only the
// listener that PublicClientApplication.createSingleAccountPublicClientApplication calls back.
package com.microsoft.identity.client;

import com.microsoft.identity.client.exception.MsalException;

public interface IPublicClientApplication {

    interface ISingleAccountApplicationCreatedListener {
        void onCreated(ISingleAccountPublicClientApplication application);

        void onError(MsalException exception);
    }
}
