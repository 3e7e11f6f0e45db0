package com.welrotix.form.testing;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Installs the key store stand-in before Robolectric creates the manifest's Application, whose
 * onCreate opens the encrypted session store (registered in META-INF/services).
 */
public class KeyStorePlugin implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        AndroidKeyStoreStandIn.install();
    }
}
