/*
 * Base for the app's screens: onResume and onPause publish the foreground activity through a
 * static field and notify registered listeners, and onCreate refreshes remote config and sends a
 * screen that needs a session to login when none is stored. Reconnection runs through the
 * connection state model: launchReconnection registers this activity under a per-instance key,
 * shows a single dialog and asks the ConnectManager to reconnect. onStateUpdate then unregisters
 * and either calls onAfterConnect or goes to login, and onDestroy unregisters too.
 */
package com.syvavex.base;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.syvavex.base.authorization.activities.LoginActivity;
import com.syvavex.base.domain.managers.AnalyticsManager;
import com.syvavex.base.domain.managers.ConnectManager;
import com.syvavex.base.game.model.ConnectionStateModel;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.ui.dialogs.DialogHelper;
import com.syvavex.base.ui.navigators.ActivityNavigator;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of every screen: tracks the foreground activity, sends the user to login when a screen
 * needs a session that is gone, and runs the reconnection dialog.
 */
public abstract class BaseActivity extends AppCompatActivity
        implements ConnectionStateModel.OnChangeConnectionStateListener {

    /** The activity in the foreground; null while the app is in the background. */
    public static BaseActivity currentActivity;
    /**
     * Assigned by the application at startup; logEvent checks it for null, so events sent before
     * it is set are dropped.
     */
    public static AnalyticsManager analyticsManager;

    /**
     * Copy-on-write, so a listener can be added while onResume or onPause is looping over the list
     * without breaking the loop.
     */
    private static final List<OnCurrentActivityChangedListener> currentActivityListeners =
            new CopyOnWriteArrayList<>();

    /** Remote switches (forced update, fingerprint login), with the defaults of R.xml.remote_config_defaults. */
    protected FirebaseRemoteConfig firebaseRemoteConfig;
    private ActivityNavigator navigator;
    /**
     * Non-null only while the reconnection dialog is shown; it is the guard that keeps
     * showReconnectionDialog from stacking dialogs.
     */
    private DialogHelper reconnectionDialogHelper;

    public interface OnCurrentActivityChangedListener {
        void onActivityDidAppear(AppCompatActivity activity);

        void onActivityDidDisappear();
    }

    public static BaseActivity getCurrentActivity() {
        return currentActivity;
    }

    public static AnalyticsManager getAnalyticsManager() {
        return analyticsManager;
    }

    public static void addOnCurrentActivityChangedListener(OnCurrentActivityChangedListener listener) {
        currentActivityListeners.add(listener);
    }

    /** True if the screen needs a logged-in session; without one it goes to the login screen. */
    public abstract boolean isAuthorizationRequires();

    public ConnectManager getConnectManager() {
        return BaseApplication.getInstance().getConnectManager();
    }

    /**
     * Created lazily and kept for the life of this activity.
     */
    public ActivityNavigator getNavigator() {
        if (navigator == null) {
            navigator = new ActivityNavigator(this);
        }
        return navigator;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        firebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);
        // fetch(0) allows no cached result, so each screen creation asks again; values are
        // activated only on success, otherwise the defaults or earlier values stay. The callback
        // is tied to this activity.
        firebaseRemoteConfig.fetch(0).addOnCompleteListener(this, task -> {
            if (task.isSuccessful()) {
                firebaseRemoteConfig.activate();
            }
        });
        // An empty or null session counts as logged out.
        if (isAuthorizationRequires() && TextUtils.isEmpty(HTTPClient.getInstance().getSession())) {
            switchToLogin();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        currentActivity = this;
        for (OnCurrentActivityChangedListener listener : currentActivityListeners) {
            listener.onActivityDidAppear(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the current activity clears the field, so a late pause of a replaced screen neither
        // wipes its successor nor sends a spurious disappear event.
        if (currentActivity == this) {
            currentActivity = null;
            for (OnCurrentActivityChangedListener listener : currentActivityListeners) {
                listener.onActivityDidDisappear();
            }
        }
    }

    @Override
    protected void onDestroy() {
        hideReconnectionDialog();
        // Drops the registration made by launchReconnection so the state model no longer calls
        // back into this screen.
        getConnectManager().getStateModel().getListeners().remove(getListenerKey());
        super.onDestroy();
    }

    public void logEvent(String name) {
        if (analyticsManager != null) {
            analyticsManager.logEvent(name);
        }
    }

    /** Goes to the login screen, dropping the screens stacked so far. */
    public void switchToLogin() {
        switchToLoginScreen();
    }

    public void switchToLoginScreen() {
        Intent intent = new Intent(this, LoginActivity.class);
        // CLEAR_TASK with NEW_TASK clears the existing task, so Back cannot return to screens that
        // needed the session.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /** Shows the reconnection dialog and reconnects; onAfterConnect runs once connected. */
    public void launchReconnection() {
        ConnectionStateModel stateModel = getConnectManager().getStateModel();
        // Weak reference, so the state model does not keep a destroyed activity alive; calling
        // this again replaces this activity's entry under the same key.
        stateModel.getListeners().put(getListenerKey(), new WeakReference<>(this));
        showReconnectionDialog();
        getConnectManager().attemptToReconnect();
    }

    public void showReconnectionDialog() {
        // A second call while the dialog is up does nothing.
        if (reconnectionDialogHelper == null) {
            reconnectionDialogHelper = new DialogHelper(this);
            reconnectionDialogHelper.showReconnectionDialog();
        }
    }

    public void hideReconnectionDialog() {
        if (reconnectionDialogHelper != null) {
            reconnectionDialogHelper.hideDialog();
            reconnectionDialogHelper = null;
        }
    }

    /** Called after a reconnection started by launchReconnection succeeded. */
    protected void onAfterConnect() {
    }

    @Override
    public void onStateUpdate(ConnectionStateModel.STATE state) {
        // The callback may arrive off the main thread, and the dialog and navigation work must run
        // on it. States other than connected or disconnected leave the dialog up.
        runOnUiThread(() -> {
            if (state == ConnectionStateModel.STATE.CONNECTED_STATE) {
                // Unregistering first means a later state change cannot run onAfterConnect or the
                // login switch a second time.
                getConnectManager().getStateModel().getListeners().remove(getListenerKey());
                hideReconnectionDialog();
                onAfterConnect();
            } else if (state == ConnectionStateModel.STATE.DISCONNECTED_STATE) {
                getConnectManager().getStateModel().getListeners().remove(getListenerKey());
                hideReconnectionDialog();
                switchToLogin();
            }
        });
    }

    private String getListenerKey() {
        // The identity hash gives each activity instance its own key in the shared listener map.
        return ConnectionStateModel.TYPE_LISTENER + "_" + System.identityHashCode(this);
    }
}
