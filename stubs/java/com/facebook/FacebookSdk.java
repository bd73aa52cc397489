// Stand-in for the Facebook SDK's FacebookSdk (facebook-core; the served 5.15.3 needs the
// pre-AndroidX support libraries, which are not served): only the initialised flag.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static volatile boolean initialized;

    private FacebookSdk() {
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void sdkInitialize(Context applicationContext) {
        initialized = true;
    }
}
