/*
 * Settings screen that picks one of two preference layouts depending on whether fingerprint login
 * can be offered. When it can, the screen enrolls the fingerprint once the user turns the option
 * on. Turning on useFingerprintPref shows a blocking dialog and starts a BiometricManagerV23
 * authentication with this activity as the callback. On first success the stored login and
 * password are joined, encoded and saved, and the dialog closes. Cancel resets the preference and
 * restarts the screen.
 */
package com.syvavex.base.mainhall;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import com.syvavex.base.R;
import com.syvavex.base.data.preferences.LoginPreference;
import com.syvavex.base.httpserver.HTTPClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.zenberel.utils.fingerprint.BiometricManager;
import com.zenberel.utils.fingerprint.BiometricManagerV23;
import com.zenberel.utils.fingerprint.BiometricUtils;
import com.zenberel.utils.fingerprint.CryptoUtils;
import com.zenberel.utils.fingerprint.FingerprintCallback;

public class PreferencesActivity extends PreferenceActivity implements FingerprintCallback {

    private BiometricManagerV23 biometricManagerV23;
    private BiometricManager biometricManager;
    /**
     * Static, so every instance shares it; each onCreate reassigns it.
     */
    protected static FirebaseRemoteConfig mFirebaseRemoteConfig;
    private SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceChangeListener;
    private AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        mFirebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);
        // A cache expiry of zero requests fresh values. Activation happens only on success, so a
        // failed fetch keeps the values already in effect.
        mFirebaseRemoteConfig.fetch(0).addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    mFirebaseRemoteConfig.activate();
                }
            }
        });

        // Read right after the asynchronous fetch starts, so this sees the XML defaults or values
        // activated earlier, not this fetch's result.
        boolean fingerprintFunctionality = mFirebaseRemoteConfig.getBoolean("fingerprint_functionality");
        FingerprintManagerCompat fingerprint = FingerprintManagerCompat.from(this);

        HTTPClient httpClient = HTTPClient.getInstance();

        // All four checks must pass: hardware present, remote flag on, BiometricUtils reports
        // availability, and the player is not a guest. Otherwise the layout without the
        // fingerprint preference is used and no listener is created.
        if (fingerprint.isHardwareDetected() && fingerprintFunctionality &&
                BiometricUtils.isFingerprintAvailable(this) && !httpClient.isGuestPlayer()) {
            addPreferencesFromResource(R.xml.preferences);

            // Only builds the listener; onResume registers it.
            setSharedListener();

        } else {
            addPreferencesFromResource(R.xml.preferences_without_fps);
        }

    }

    private void setSharedListener() {
        sharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Only the fingerprint key switching to true acts; switching it off does nothing
                // here.
                if (key.equals("useFingerprintPref")) {
                    boolean isCheckBox = sharedPreferences.getBoolean("useFingerprintPref", false);
                    if (isCheckBox) {
                        // The dialog is created before authentication starts, so alertDialog is
                        // set by the time onFirstAuthenticationSuccessful dismisses it.
                        showFingerprintDialog(sharedPreferences);
                        biometricManagerV23 = new BiometricManagerV23(PreferencesActivity.this);
                        biometricManagerV23.authenticatePref(PreferencesActivity.this);
                    }
                }
            }
        };
    }

    private void showFingerprintDialog(final SharedPreferences sharedPreferences) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Attention")
                .setIcon(R.drawable.ic_fingerprint)
                .setMessage("Please place your finger on the scanner")
                .setCancelable(false)
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                // Resetting the flag fires the listener again, which ignores
                                // false. Finishing and restarting with the same intent rebuilds
                                // the screen from the reset preference.
                                sharedPreferences.edit().putBoolean("useFingerprintPref", false).apply();
                                dialog.cancel();
                                finish();
                                startActivity(getIntent());

                            }
                        });

        // A finishing activity, such as one just cancelled and restarted, gets no dialog, and
        // alertDialog keeps its previous value.
        if(!isFinishing()) {
            alertDialog = builder.create();
            alertDialog.show();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume, so preference changes are observed while the screen is in
        // front.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);

    }

    /**
     * Left empty; during enrollment only onFirstAuthenticationSuccessful has any effect.
     */
    @Override
    public void onAuthenticationSuccessful() {

    }

    @Override
    public void onFirstAuthenticationSuccessful() {
        // Login and password are joined with a slash before encoding, e.g. "user1" and "pw" give
        // "user1/pw".
        LoginPreference loginPreference = LoginPreference.Companion.getInstance();
        loginPreference.setUseFingerprintPref(true);
        String value = loginPreference.getLoginTouchID().concat("/" + loginPreference.getPasswordTouchID());
        String encodeTouchID = CryptoUtils.encode(value);
        loginPreference.setEncodeTouchID(encodeTouchID);
        // May be null if no dialog was ever shown because the activity was finishing.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }

    @Override
    public void onBiometricAuthenticationNotAvailable() {

    }

    @Override
    public void onBiometricAuthenticationNotSupported() {

    }

    @Override
    public void onBiometricAuthenticationPermissionNotGranted() {

    }

    /**
     * Like the other empty callbacks, an error leaves the dialog open and the preference on, so
     * the user's way out is Cancel.
     */
    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {

    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {

    }

    @Override
    public void onAuthenticationFailed() {

    }

    @Override
    public void onAuthenticationCancelled() {

    }

    @Override
    public void onAuthenticationCancelledFirstAuth() {

    }
}
