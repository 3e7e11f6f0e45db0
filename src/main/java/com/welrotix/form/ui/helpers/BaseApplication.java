/*
 * Sets up the application process and tracks whether the app is in the foreground. onCreate
 * prepares the form engine preferences, session, form storage and GPS flag, then registers two
 * observers. The process-lifecycle observer reacts to the whole app entering the foreground: it
 * checks session age against lastActivityDate, refreshes GPS availability and starts the shared
 * tracker. When the app goes to the background it stops the tracker. The activity callbacks log
 * every activity transition and maintain the static startedActivities set, which other classes can
 * read.
 */
package com.welrotix.form.ui.helpers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.welrotix.form.ui.activities.BaseActivity;
import com.welrotix.form.ui.activities.FormDetailActivity;
import com.welrotix.form.utilities.FormEngine;
import com.welrotix.utilities.SystemUtils;

import core.CoreApplication;
import location.LocationTracker;
import app.util.FormLauncher;
import app.util.FormStorage;
import app.util.SessionManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Stack;

// Clase BaseApplication con ciclos para manejar activacion o desactivacion de app
public class BaseApplication extends CoreApplication implements DefaultLifecycleObserver {
    private static final String TAG = BaseApplication.class.getSimpleName();
    /**
     * Gains a BaseActivity in onActivityStarted and loses it only in onActivityDestroyed, so
     * stopped but not yet destroyed activities stay in the set.
     */
    public static HashSet<BaseActivity> startedActivities = new HashSet<>();
    public static Stack<BaseActivity> activityStack = new Stack<>();
    public static String pushFormIdToOpen = null;
    public static ArrayList<String> pushFormIdsToClose = new ArrayList<String>();
    public static boolean pushRedirectPending = false;

    /**
     * Assigned at the start of onCreate, before super.onCreate, so getInstance returns this object
     * during the superclass setup too; before onCreate runs it returns null.
     */
    private static BaseApplication instance = null; //Instancia de aplicación

    // Momento de referencia para la caducidad de sesión
    public static Date lastActivityDate;
    //Tiempo de espera (en ms)
    private final long timeoutMillis = 4 * 1000;

    // Dispositivo
    public static boolean gpsAvailable;
    /**
     * Filled in onCreate from FormEngine, and only after the engine has received the application
     * context.
     */
    public static SessionManager formEngine;
    /**
     * Created lazily on the first foreground start with GPS enabled and reused on later starts; it
     * holds the application context, not an activity.
     */
    @SuppressLint("StaticFieldLeak") public static LocationTracker gpsTracker;

    @Override
    public void onCreate(LifecycleOwner source) {
        DefaultLifecycleObserver.super.onCreate(source);
    }

    @Override
    public void onDestroy(LifecycleOwner source) {
        DefaultLifecycleObserver.super.onDestroy(source);
    }

    @Override
    public void onPause(LifecycleOwner source) {
        DefaultLifecycleObserver.super.onPause(source);
    }

    @Override
    public void onResume(LifecycleOwner source) {
        DefaultLifecycleObserver.super.onResume(source);
    }

    @Override
    public void onStart(LifecycleOwner source) {
        DefaultLifecycleObserver.super.onStart(source);
        SystemUtils.Companion.logMessage("Aplicacion en primer plano");

        // Verificación de la sesión
        checkSessionExpired();

        // Ubicación actual
        updateGpsStatus();
        // gpsAvailable is recomputed on every foreground start, so the tracker starts only if the
        // GPS provider is enabled at that moment.
        if (gpsAvailable) {
            if(gpsTracker == null)
                gpsTracker = new LocationTracker(this.getApplicationContext());
            gpsTracker.start();
        }
    }

    @Override
    public void onStop(LifecycleOwner source) {
        DefaultLifecycleObserver.super.onStop(source);
        SystemUtils.Companion.logMessage("Aplicacion en segundo plano");

        // Stops the tracker whenever it exists, even if GPS was turned off since it was started in
        // an earlier foreground.
        if (gpsTracker != null)
            gpsTracker.stop();
    }

    // Actualiza estado de GPS
    private void updateGpsStatus() {
        // Checks in two steps. If the device has no GPS hardware, LocationManager is never queried
        // and the flag stays false. Otherwise the flag becomes whether the GPS provider is
        // currently enabled.
        gpsAvailable = getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
        if(gpsAvailable) {
            LocationManager service = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
            gpsAvailable = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
    }

    // Validación de inicio de sesión
    private void checkSessionExpired() {
        // Verificación de caducidad de sesión (timeout): 4 horas desde lastActivityDate
        if (new Date().getTime() - 4 * 3600 * 1000 > lastActivityDate.getTime()) {
            SystemUtils.Companion.logMessage("Sesion caducada");
            BaseActivity activity = BaseActivity.getInstance();
            // A form detail screen gets its own expiry hook first; the login redirect then applies
            // to whichever BaseActivity is current.
            if (activity instanceof FormDetailActivity) {
                ((FormDetailActivity) activity).onSessionExpired();
            }
            activity.redirectToLogin();
        } else {
            SystemUtils.Companion.logMessage("Sesion no caducada");
        }
    }

    public static BaseApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        instance = this;
        super.onCreate();

        // Inicializa base de datos de formularios y resto de preferencias
        FormEngine engine = FormEngine.INSTANCE;
        engine.setContext(this.getApplicationContext());
        formEngine=engine.getPreferences();

        // Inicializa sesion
        FormLauncher.syncSession(this);

        FormStorage.Companion.initialize(this.getApplicationContext());

        // GPS (verificación preliminar)
        updateGpsStatus();

        // Administrador de ciclo de entrada y salida de app
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        // Administrador de ciclo de entrada y salida de actividades
        this.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                String activityName = activity.getClass().getSimpleName();
                SystemUtils.Companion.logMessage("ciclo onActivityCreated (" + activity.hashCode() + ") " + activityName);
            }
            @Override
            public void onActivityDestroyed(Activity activity) {
                String activityName = activity.getClass().getSimpleName();
                SystemUtils.Companion.logMessage("ciclo onActivityDestroyed (" + activity.hashCode() + ") " + activityName);
                if (activity instanceof BaseActivity) {
                    // Removal happens only on destroy, matching the add in onActivityStarted.
                    BaseApplication.startedActivities.remove((BaseActivity) activity);
                }
            }
            @Override
            public void onActivityPaused(Activity activity) {
                String activityName = activity.getClass().getSimpleName();
                SystemUtils.Companion.logMessage("ciclo onActivityPaused (" + activity.hashCode() + ") " + activityName);
            }
            @Override
            public void onActivityResumed(Activity activity) {
                String activityName = activity.getClass().getSimpleName();
                SystemUtils.Companion.logMessage("ciclo onActivityResumed (" + activity.hashCode() + ") " + activityName);
            }
            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
                String activityName = activity.getClass().getSimpleName();
                SystemUtils.Companion.logMessage("ciclo onActivitySaveInstanceState (" + activity.hashCode() + ") " + activityName);
            }
            @Override
            public void onActivityStarted(Activity activity) {
                String activityName = activity.getClass().getSimpleName();
                SystemUtils.Companion.logMessage("ciclo onActivityStarted (" + activity.hashCode() + ") " + activityName);
                if (activity instanceof BaseActivity) {
                    BaseApplication.startedActivities.add((BaseActivity) activity);
                }
            }
            @Override
            public void onActivityStopped(Activity activity) {
                String activityName = activity.getClass().getSimpleName();
                SystemUtils.Companion.logMessage("ciclo onActivityStopped (" + activity.hashCode() + ") " + activityName);
            }
        });
    }

}
