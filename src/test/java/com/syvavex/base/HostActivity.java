package com.syvavex.base;

/** A plain screen of the app for tests that need a current activity (dialogs, started screens). */
public class HostActivity extends BaseActivity {
    @Override
    public boolean isAuthorizationRequires() {
        // Reports no authorization needed, so tests open this screen without signing in first.
        return false;
    }
}
