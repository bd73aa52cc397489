package com.syvavex.base;

import org.robolectric.android.internal.AndroidTestEnvironment;
import org.robolectric.internal.TestEnvironment;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.inject.Injector;

import javax.inject.Inject;

/**
 * The Robolectric host's own setup, run in each test's sandbox before the application is created
 * (META-INF/services): what a device gives the app and Robolectric does not.
 */
public class RobolectricHost implements TestEnvironmentLifecyclePlugin {
    /** The sandbox's injector, which holds its test environment. */
    private final Injector injector;

    @Inject
    public RobolectricHost(Injector injector) {
        this.injector = injector;
    }

    @Override
    public void onSetupApplicationState() {
        // a device creates the manifest's content providers before the application's onCreate (PicassoProvider
        // gives Picasso its context); Robolectric does so only when asked
        ((AndroidTestEnvironment) injector.getInstance(TestEnvironment.class)).setInstallContentProviders(true);
    }
}
