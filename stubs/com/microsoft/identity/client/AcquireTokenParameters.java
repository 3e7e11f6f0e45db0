// Stand-in for MSAL's (Microsoft sign-in library) interactive token request, which is not served.
// The stand-in client has one scope set and one authority per account, so scopes and authority are
// accepted and not kept.
package com.microsoft.identity.client;

import android.app.Activity;

import java.util.List;

public class AcquireTokenParameters {
    final IAccount account;
    final AuthenticationCallback callback;

    private AcquireTokenParameters(Builder builder) {
        account = builder.account;
        callback = builder.callback;
    }

    public static class Builder {
        private IAccount account;
        private AuthenticationCallback callback;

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

        public Builder withCallback(AuthenticationCallback callback) {
            this.callback = callback;
            return this;
        }

        /** The stand-in shows no prompt, so the activity is not kept. */
        public Builder startAuthorizationFromActivity(Activity activity) {
            return this;
        }

        public AcquireTokenParameters build() {
            return new AcquireTokenParameters(this);
        }
    }
}
