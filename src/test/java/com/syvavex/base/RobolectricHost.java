package com.syvavex.base;

import android.os.Looper;

import org.robolectric.android.internal.AndroidTestEnvironment;
import org.robolectric.internal.TestEnvironment;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.inject.Injector;

import javax.inject.Inject;

import java.security.Security;

import standin.host.AndroidKeyStoreProvider;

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

    /**
     * Runs in every sandbox before the application exists, so whatever the app's onCreate needs
     * must be in place by the end.
     */
    @Override
    public void onSetupApplicationState() {
        // a device creates the manifest's content providers before the application's onCreate (PicassoProvider
        // gives Picasso its context); Robolectric does so only when asked
        ((AndroidTestEnvironment) injector.getInstance(TestEnvironment.class)).setInstallContentProviders(true);

        // Retrofit picks its platform once, when retrofit2.Platform is set up, by java.vm.name: only on
        // "Dalvik" does it deliver callbacks on the main thread, as on a device. It is set up so here,
        // after the main looper its executor posts to (which Robolectric would prepare a moment later).
        if (Looper.getMainLooper() == null) Looper.prepareMainLooper();
        // Kept so the JVM's real name can be restored; other code in the JVM reads this property
        // too.
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            // initialize=true runs Platform's static setup now, while the property reads Dalvik. A
            // first use later would see the JVM's own name.
            Class.forName("retrofit2.Platform", true, RobolectricHost.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            // Without Retrofit on the class path the host cannot be set up, so the test fails
            // here.
            throw new IllegalStateException(e);
        } finally {
            // Restored even when loading fails.
            System.setProperty("java.vm.name", vm);
        }

        // the device's key store (Cryptore)
        if (Security.getProvider(AndroidKeyStoreProvider.NAME) == null) {
            // Providers are JVM-wide and this runs for every test, so it is added only once.
            Security.addProvider(new AndroidKeyStoreProvider());
        }
    }
}
