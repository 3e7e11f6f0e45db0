package com.welrotix.form.testing;

import android.provider.Settings;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * The host's part before Robolectric creates the manifest's Application (registered in
 * META-INF/services): the key store stand-in, as onCreate opens the encrypted session store, and
 * the device's ANDROID_ID, which a device always has and Robolectric leaves unset.
 */
public class KeyStorePlugin implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        AndroidKeyStoreStandIn.install();
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "0123456789abcdef");
    }
}
