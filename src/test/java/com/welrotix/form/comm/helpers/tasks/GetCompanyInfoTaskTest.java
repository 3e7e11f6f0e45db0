package com.welrotix.form.comm.helpers.tasks;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        server = StandInServer.start(activity);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void lookUp(String token) throws InterruptedException {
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
        StandInServer.waitFor(() -> outcome != null);
    }

    @Test
    public void tokenOfATenantGivesItsCompany() throws Exception {
        lookUp(StandInServer.idToken("tenant-demo", "ana@demo.example"));
        assertEquals("company DEMO", outcome);
    }

    @Test
    public void unknownTenantIsAnErrorAndNoNetworkIsToldApart() throws Exception {
        lookUp(StandInServer.idToken("tenant-other", "bob@other.example"));
        assertEquals("error", outcome);

        outcome = null;
        StandInServer.setConnected(activity, false);
        lookUp(StandInServer.idToken("tenant-demo", "ana@demo.example"));
        assertEquals("no network", outcome);
    }
}
