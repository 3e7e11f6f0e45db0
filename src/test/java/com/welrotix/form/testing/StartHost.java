/*
 * Runs the program under Robolectric against a local FormServer and serves helpers that the UI
 * tests share. start() starts the server on a free port, prepares the Application with that
 * server's URL, opens the launcher screen and saves its drawing as a PNG. startApplication must
 * run before startLauncher, since the screen reads the server setting and the granted permissions.
 * The other helpers drive the login form, edit or query the server's XML store, switch networks,
 * and run the main looper until a value appears.
 */
package com.welrotix.form.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import androidx.startup.InitializationProvider;

import com.welrotix.form.R;

import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.UnaryOperator;

import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import java.util.function.Supplier;

import formserver.FormServer;

/**
 * The host of the program under Robolectric: starts the stand-in form server on 127.0.0.1; the
 * manifest creates the Application (after KeyStorePlugin has put the key store stand-in in place);
 * the host does what a device would (the startup and Firebase providers, the granted permissions,
 * the server setting), starts the MAIN/LAUNCHER screen and draws it into target/start/login.png.
 * Run: mvn -B -o test -Dtest=StartHost
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartHost {
    @Test
    public void start() throws Exception {
        // Port 0 lets the server pick a free port, which getPort() then reports.
        FormServer server = FormServer.start(0, new File(FormServer.DEFAULT_STORE));
        try {
            Application app = startApplication("http://127.0.0.1:" + server.getPort() + "/");
            Activity screen = startLauncher(app);
            File png = new File("target/start/login.png");
            // Creates target/start if it is missing, so the stream can open.
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality of 100 does not change the output.
                draw(screen).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Started " + screen.getClass().getName() + "; screen in " + png);
        } finally {
            // The server is stopped even when starting or drawing the screen fails.
            server.stop();
        }
    }

    /** The Application from the manifest, with the host's part done beside it. */
    public static Application startApplication(String serverUrl) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric runs no manifest providers: these are the startup (ProcessLifecycleOwner) and
        // Firebase ones.
        Robolectric.setupContentProvider(InitializationProvider.class);
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        // Every permission the manifest requests, all granted.
        String[] permissions = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(permissions);
        // Android names its networks ("WIFI", "MOBILE"), which the app's connection check reads;
        // Robolectric's carry no name.
        for (NetworkInfo info : ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
            ReflectionHelpers.setField(info, "mTypeName", info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }
        // commit writes the setting at once, so the launcher reads this server's URL when it
        // starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_url", serverUrl).commit();
        return app;
    }

    /** The MAIN/LAUNCHER activity of the manifest, created, started and resumed. */
    @SuppressWarnings("unchecked")
    public static Activity startLauncher(Application app) throws Exception {
        // The manifest's MAIN/LAUNCHER intent; its component names the activity class to build.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() runs the activity through create, start, post-create, resume and visible.
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        // Runs the work the screen posted to the main thread while starting.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The stand-in server on port (0: a free one), serving its store as edit leaves it. */
    public static FormServer serveStore(int port, UnaryOperator<String> edit) throws Exception {
        // The whole default store, read as UTF-8 text so edit can change it as a string.
        String store = new String(Files.readAllBytes(new File(FormServer.DEFAULT_STORE).toPath()), StandardCharsets.UTF_8);
        // A temporary copy carries the edit, so the default store file itself never changes.
        File copy = File.createTempFile("store", ".xml");
        copy.deleteOnExit();
        Files.write(copy.toPath(), edit.apply(store).getBytes(StandardCharsets.UTF_8));
        return FormServer.start(port, copy);
    }

    /** A form's element in the stand-in server's store, the form named by its id or its name. */
    public static String onServer(FormServer server, String form, String element) throws Exception {
        // The server's parsed store, read from its private store field.
        Document store = ReflectionHelpers.getField(server, "store");
        // local-name() ignores namespaces; the first formulario whose id or nombre child equals
        // form is used, and its first descendant with the element's name. normalize-space trims
        // the text and gives "" when nothing matches.
        return XPathFactory.newInstance().newXPath().evaluate("normalize-space(//*[local-name()='formulario']"
                + "[*[local-name()='id' or local-name()='nombre']='" + form + "']/descendant::*[local-name()='" + element + "'][1])", store);
    }

    /** Takes the device off every network, or back on. */
    public static void setConnected(Context context, boolean connected) {
        for (NetworkInfo info : ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
            // Every network the ConnectivityManager lists gets the same state.
            shadowOf(info).setConnectionStatus(connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        }
    }

    public static void type(Activity login, String company, String user, String password) {
        ((EditText) login.findViewById(R.id.txt_login)).setText(company);
        ((EditText) login.findViewById(R.id.txt_user)).setText(user);
        ((EditText) login.findViewById(R.id.txt_password)).setText(password);
    }

    /** Signs in through the login form and returns the screen it opens next. */
    public static Intent signIn(Activity login, String company, String user, String password) throws InterruptedException {
        type(login, company, user, password);
        login.findViewById(R.id.buttonLogin).performClick();
        // The login starts the next screen from work done off the main thread, hence the wait.
        return waitFor(() -> shadowOf(login).getNextStartedActivity());
    }

    /** Runs the main looper until the value shows (the server calls run on other threads). */
    public static <T> T waitFor(Supplier<T> value) throws InterruptedException {
        // 200 rounds with a 50 ms sleep give up after at least 10 seconds.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            // Any non-null value ends the wait at once.
            if (result != null) return result;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    private static Bitmap draw(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // A decor view not yet laid out has zero size, so 480 by 800 is used instead.
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        // EXACTLY specs force the view to the chosen size before layout and drawing.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }
}
