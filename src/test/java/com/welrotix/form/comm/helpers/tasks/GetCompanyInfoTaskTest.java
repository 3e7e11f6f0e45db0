/*
 * Runs GetCompanyInfoTask against a FormServer on a free local port, after the app and its
 * launcher screen have been started with that server as base URL. Each lookup passes a hand-built
 * ID token and records in outcome which of the three callbacks fired. The test waits on outcome
 * before asserting. The cases are a known tenant mapping to its company, an unknown tenant
 * reaching onError, and a disconnected device reaching onNoNetwork.
 */
package com.welrotix.form.comm.helpers.tasks;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.welrotix.form.testing.StartHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import formserver.FormServer;
import listeners.GetCompanyInfoCallback;

/** Looking up the company of a Microsoft sign-in token, as the login screen does. */
@RunWith(RobolectricTestRunner.class)
public class GetCompanyInfoTaskTest {
    private Activity activity;
    private FormServer server;
    private String outcome;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take any free port, which getPort reads back for the app's base
        // URL; tearDown stops the server after each test.
        server = FormServer.start(0, new File(FormServer.DEFAULT_STORE));
        activity = StartHost.startLauncher(StartHost.startApplication("http://127.0.0.1:" + server.getPort() + "/"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void lookUp(String token) throws InterruptedException {
        // The boolean passed to the task is always true in these tests.
        new GetCompanyInfoTask(activity, token, true).execute(new GetCompanyInfoCallback() {
            @Override
            public void onSuccess(String commLogin) {
                outcome = "company " + commLogin;
            }

            @Override
            public void onNoNetwork() {
                outcome = "no network";
            }

            @Override
            public void onError(String errorMsg) {
                outcome = "error";
            }
        });
        // Blocks on outcome, which only the callbacks set, so the assertion runs after the task
        // has answered.
        StartHost.waitFor(() -> outcome);
    }

    @Test
    public void tokenOfATenantGivesItsCompany() throws Exception {
        lookUp(idToken("tenant-demo", "ana@demo.example"));
        assertEquals("company DEMO", outcome);
    }

    @Test
    public void unknownTenantIsAnErrorAndNoNetworkIsToldApart() throws Exception {
        lookUp(idToken("tenant-other", "bob@other.example"));
        assertEquals("error", outcome);

        // Reset so the second wait ends only on the second lookup's callback, not on the first
        // lookup's stale result.
        outcome = null;
        // Only the connection changes; the token names the known tenant, so the lack of network
        // alone decides the outcome.
        StartHost.setConnected(activity, false);
        lookUp(idToken("tenant-demo", "ana@demo.example"));
        assertEquals("no network", outcome);
    }

    /** A Microsoft sign-in ID token (unsigned) for a user of a tenant. */
    private static String idToken(String tenant, String email) {
        // The token's segments use URL-safe Base64 without padding; the header declares alg none
        // and the third segment is the literal sig. The payload carries tid and
        // preferred_username, which the lookup reads.
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String payload = "{\"tid\":\"" + tenant + "\",\"preferred_username\":\"" + email + "\"}";
        return b64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".sig";
    }
}
