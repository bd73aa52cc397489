package com.syvavex.base;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.security.Security;

import standin.host.AndroidKeyStoreProvider;

/**
 * The Robolectric host's own setup, run in each test's sandbox before the application is created
 * (META-INF/services): what a device gives the app and Robolectric does not.
 */
public class RobolectricHost implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        // the device's key store (Cryptore)
        if (Security.getProvider(AndroidKeyStoreProvider.NAME) == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
    }
}
