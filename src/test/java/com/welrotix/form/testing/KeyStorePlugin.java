/*
 * Robolectric plugin that, before each test's Application is created, installs the AndroidKeyStore
 * provider, sets the device id and resets process-wide state. restore() records each listed
 * field's value the first time it sees it and writes that value back on every later call, so each
 * test starts from the first test's starting point. Static fields are reset for the listed
 * classes; instance fields are reset on the session store's lazy holder, the process lifecycle
 * owner and its registry. Firebase's own test hooks clear its apps and message store.
 */
package com.welrotix.form.testing;

import android.provider.Settings;

import androidx.core.content.FileProvider;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.startup.AppInitializer;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.microsoft.identity.client.PublicClientApplication;
import com.welrotix.form.db.DatabaseManager;
import com.welrotix.form.ui.activities.BaseActivity;
import com.welrotix.form.ui.activities.FormDetailActivity;
import com.welrotix.form.ui.activities.FormListActivity;
import com.welrotix.form.ui.helpers.BaseApplication;
import com.welrotix.form.utilities.FormEngine;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import app.util.FormStorage;
import location.LocationTracker;

/**
 * The host's part before Robolectric creates the manifest's Application (registered in
 * META-INF/services): the key store stand-in, as onCreate opens the encrypted session store, and
 * the device's ANDROID_ID, which a device always has and Robolectric leaves unset. Robolectric
 * gives each test a new Application but keeps one class loader, so the process-wide state (the
 * app's statics, FormEngine's session store and Firebase's app and topic store, both bound to the
 * Application that made them, the process lifecycle, the startup initializers and the file
 * provider's roots, which name the last test's folders) is set back to
 * what a new process starts with.
 */
public class KeyStorePlugin implements TestEnvironmentLifecyclePlugin {
    /** Each field's value before the first test's Application, as a new process has it. */
    private static final Map<Field, Object> FRESH = new HashMap<>();

    @Override
    public void onSetupApplicationState() {
        // Must come before the Application's onCreate opens the encrypted preferences.
        AndroidKeyStoreStandIn.install();
        // A fixed device id, so code that reads ANDROID_ID gets a value.
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "0123456789abcdef");
        for (Class<?> type : new Class<?>[] {BaseApplication.class, BaseActivity.class, FormListActivity.class,
                FormDetailActivity.class, DatabaseManager.class, FormStorage.class, FormEngine.class,
                LocationTracker.class, PublicClientApplication.class}) {
            // A null owner resets the classes' static fields.
            restore(type, null);
        }
        // The object held in FormEngine's preferencesLazy field gets its instance fields reset.
        Object sessionStore = ReflectionHelpers.getStaticField(FormEngine.class, "preferencesLazy");
        restore(sessionStore.getClass(), sessionStore);
        restore(AppInitializer.class, null);
        ProcessLifecycleOwner process = (ProcessLifecycleOwner) ProcessLifecycleOwner.get();
        restore(ProcessLifecycleOwner.class, process);
        // The registry is the lifecycle of the process owner, so its observers and state are reset
        // too.
        restore(LifecycleRegistry.class, process.getLifecycle());
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear(); // roots in the last test's folders
        FirebaseApp.clearInstancesForTest();
        // Both Firebase hooks are private or package-level, so they are called through reflection.
        ReflectionHelpers.callStaticMethod(FirebaseMessaging.class, "clearStoreForTest");
        ReflectionHelpers.callStaticMethod(ReflectionHelpers.loadClass(
                FirebaseMessaging.class.getClassLoader(), "com.google.firebase.messaging.TopicsStore"), "clearCaches");
    }

    /** Sets the non-final fields (static ones when owner is null) back to their first values. */
    private static void restore(Class<?> type, Object owner) {
        for (Field field : type.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            // Final fields are skipped. A field is reset only when its kind matches the call:
            // static fields when owner is null, instance fields otherwise, so restore(type, null)
            // never touches instance fields.
            if (Modifier.isFinal(modifiers) || Modifier.isStatic(modifiers) != (owner == null)) continue;
            try {
                field.setAccessible(true);
                // The first value seen is kept for good; later calls restore it and never record
                // again.
                if (!FRESH.containsKey(field)) FRESH.put(field, field.get(owner));
                Object fresh = FRESH.get(field);
                // A container starts empty: a new one of its class.
                field.set(owner, fresh instanceof Iterable ? fresh.getClass().getDeclaredConstructor().newInstance() : fresh);
            } catch (ReflectiveOperationException e) {
                // Any reflection failure stops the setup rather than leaving a test with partly
                // reset state.
                throw new IllegalStateException(e);
            }
        }
    }
}
