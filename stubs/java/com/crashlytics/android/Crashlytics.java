// Stand-in for Fabric Crashlytics (com.crashlytics.sdk.android:crashlytics, not served here):
// accepts the user details, keys and log lines and reports nothing.
package com.crashlytics.android;

public final class Crashlytics {
    private Crashlytics() {
    }

    public static void setUserIdentifier(String identifier) {
    }

    public static void setUserName(String name) {
    }

    public static void setUserEmail(String email) {
    }

    public static void setString(String key, String value) {
    }

    public static void log(String msg) {
    }
}
