// Stand-in for MSAL's (Microsoft sign-in library) silent token request, which is not served. The
// stand-in client has one scope set and one authority per account and makes the token from the
// account each time, so scopes, authority and forceRefresh are accepted and not kept.
package com.microsoft.identity.client;

import java.util.List;

/**
 * Scopes, authority and forceRefresh are dropped here, while MSAL keeps them in the request.
 */
public class AcquireTokenSilentParameters {
    final IAccount account;

    private AcquireTokenSilentParameters(Builder builder) {
        account = builder.account;
    }

    public static class Builder {
        private IAccount account;

        public Builder forAccount(IAccount account) {
            this.account = account;
            return this;
        }

        public Builder withScopes(List<String> scopes) {
            return this;
        }

        public Builder fromAuthority(String authority) {
            return this;
        }

        public Builder forceRefresh(boolean forceRefresh) {
            return this;
        }

        public AcquireTokenSilentParameters build() {
            return new AcquireTokenSilentParameters(this);
        }
    }
}
