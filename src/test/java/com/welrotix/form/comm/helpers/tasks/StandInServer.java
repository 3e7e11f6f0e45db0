package com.welrotix.form.comm.helpers.tasks;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import app.soap.SoapCallBase;
import formserver.FormServer;

/** Test helper: the stand-in form server on a free loopback port, with the app's setting pointed at it. */
final class StandInServer {
    private StandInServer() {
    }

    /** Also names the device's networks as Android does ("WIFI", "MOBILE"), which the app's connection check reads. */
    static FormServer start(Context context) throws Exception {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo info : manager.getAllNetworkInfo()) {
            ReflectionHelpers.setField(info, "mTypeName", info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }
        FormServer server = FormServer.start(0, new File(FormServer.DEFAULT_STORE));
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(SoapCallBase.SERVER_URL_SETTING, "http://127.0.0.1:" + server.getPort() + "/").commit();
        return server;
    }

    /** Takes the device off every network, or back on. */
    static void setConnected(Context context, boolean connected) {
        for (NetworkInfo info : ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
            shadowOf(info).setConnectionStatus(connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        }
    }

    /** A Microsoft sign-in ID token (unsigned) for a user of a tenant. */
    static String idToken(String tenant, String email) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String payload = "{\"tid\":\"" + tenant + "\",\"preferred_username\":\"" + email + "\"}";
        return b64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".sig";
    }

    /** Runs the main looper until the condition holds (the task's answer has reached the screen). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("no answer from the task", condition.getAsBoolean());
    }
}
