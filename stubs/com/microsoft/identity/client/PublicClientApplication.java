// Stand-in for MSAL's (Microsoft sign-in library) client, which is not served. Microsoft sign-in is
// a service that is not rebuilt here: this creates the single-account client from the app's raw
// JSON configuration (it must be valid JSON with "account_mode": "SINGLE"; "client_id" becomes the
// tokens' audience) and calls back on the main thread, as the library does. No network.
//
// Host side: the sign-in prompt has no user here, so the host (a test or the start under
// Robolectric) hands in the account that signs in at the next prompt with handInAccount(user name,
// tenant id). Its ID token is an unsigned JWT whose payload holds "tid" (the tenant id) and
// "preferred_username" (the user name, an e-mail), which the stand-in form server maps to a
// company and a user.
package com.microsoft.identity.client;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import com.microsoft.identity.client.exception.MsalException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PublicClientApplication implements IPublicClientApplication {
    private static String promptUsername;
    private static String promptTenantId;

    /**
     * Host side: the account that signs in at the next sign-in prompt. A null user name makes the
     * user cancel the prompt.
     */
    public static synchronized void handInAccount(String username, String tenantId) {
        promptUsername = username;
        promptTenantId = tenantId;
    }

    /** The user name and tenant id handed in for the prompt, or null when the user cancels. */
    static synchronized String[] accountAtPrompt() {
        return promptUsername == null ? null : new String[] {promptUsername, promptTenantId};
    }

    public static void createSingleAccountPublicClientApplication(Context context, int configFileResourceId,
            ISingleAccountApplicationCreatedListener listener) {
        try {
            JSONObject config = new JSONObject(readConfig(context.getResources(), configFileResourceId));
            if (!"SINGLE".equals(config.optString("account_mode"))) {
                throw new MsalException("The configuration's account_mode is not SINGLE");
            }
            SingleAccountPublicClientApplication application = new SingleAccountPublicClientApplication(
                    context.getApplicationContext(), config.optString("client_id"));
            post(() -> listener.onCreated(application));
        } catch (MsalException e) {
            post(() -> listener.onError(e));
        } catch (JSONException | IOException | Resources.NotFoundException e) {
            MsalException error = new MsalException("Unreadable configuration", e);
            post(() -> listener.onError(error));
        }
    }

    private static String readConfig(Resources resources, int id) throws IOException {
        try (InputStream in = resources.openRawResource(id)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    /** Callbacks reach the app on the main thread. */
    static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
