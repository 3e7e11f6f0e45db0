// Stand-in for MSAL's (Microsoft sign-in library) single-account client, which is not served: sign
// in (with the account the host handed in, see PublicClientApplication.handInAccount), the current
// account, tokens for it and sign-out. The signed-in account is kept in the app's shared
// preferences, so it stays signed in across starts like the library's own cache. No network.
package com.microsoft.identity.client;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.microsoft.identity.client.exception.MsalException;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class SingleAccountPublicClientApplication extends PublicClientApplication
        implements ISingleAccountPublicClientApplication {
    private static final String AUTHORITY_HOST = "https://login.microsoftonline.com/";

    private final SharedPreferences store;
    private final String clientId;

    SingleAccountPublicClientApplication(Context context, String clientId) {
        this.store = context.getSharedPreferences("msal_standin_account", Context.MODE_PRIVATE);
        this.clientId = clientId;
    }

    public void getCurrentAccountAsync(CurrentAccountCallback callback) {
        // Only onAccountLoaded is ever called, while MSAL calls onAccountChanged when the cached
        // account differs from the one last seen.
        IAccount account = getCurrentAccount().getCurrentAccount();
        post(() -> callback.onAccountLoaded(account));
    }

    /**
     * This can be called from any thread here, while MSAL throws when it is called on the main
     * thread.
     */
    public ICurrentAccountResult getCurrentAccount() {
        String username = store.getString("username", null);
        IAccount account = username == null ? null
                : new Account(username, store.getString("tenant", ""), clientId);
        return () -> account;
    }

    /** The prompt signs in the account the host handed in; with none handed in the user cancels. */
    public void signIn(Activity activity, String loginHint, String[] scopes, AuthenticationCallback callback) {
        String[] prompt = accountAtPrompt();
        if (prompt == null) {
            post(callback::onCancel);
            return;
        }
        // This overwrites an account that is already signed in, while MSAL reports an error
        // instead.
        store.edit().putString("username", prompt[0]).putString("tenant", prompt[1]).commit();
        IAccount account = new Account(prompt[0], prompt[1], clientId);
        post(() -> callback.onSuccess(() -> account));
    }

    public void signOut(SignOutCallback callback) {
        store.edit().clear().commit();
        post(callback::onSignOut);
    }

    public void acquireToken(AcquireTokenParameters parameters) {
        IAccount account = parameters.account;
        if (account == null) {
            post(() -> parameters.callback.onError(new MsalException("No account to acquire a token for")));
        } else {
            post(() -> parameters.callback.onSuccess(() -> account));
        }
    }

    public IAuthenticationResult acquireTokenSilent(AcquireTokenSilentParameters parameters)
            throws MsalException, InterruptedException {
        // There is no main-thread check here, unlike MSAL, which throws when this is called on the
        // main thread.
        IAccount account = parameters.account;
        if (account == null) {
            throw new MsalException("No account to acquire a token for");
        }
        return () -> account;
    }

    private static final class Account implements IAccount {
        private final String username;
        private final String tenantId;
        private final String clientId;

        Account(String username, String tenantId, String clientId) {
            this.username = username;
            this.tenantId = tenantId;
            this.clientId = clientId;
        }

        /** An unsigned JWT: no signature is checked by the stand-in server. */
        @Override
        public String getIdToken() {
            String claims = "{\"aud\":" + JSONObject.quote(clientId) + ",\"tid\":" + JSONObject.quote(tenantId)
                    + ",\"preferred_username\":" + JSONObject.quote(username) + "}";
            return encode("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + encode(claims) + ".";
        }

        @Override
        public String getAuthority() {
            return AUTHORITY_HOST + tenantId;
        }

        private static String encode(String json) {
            return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8),
                    Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        }
    }
}
