package com.syvavex.base.authorization;

import static com.syvavex.base.StandInSession.logIn;
import static com.syvavex.base.StandInSession.nextStarted;
import static com.syvavex.base.StandInSession.shows;
import static com.syvavex.base.StandInSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.syvavex.base.R;
import com.syvavex.base.StandInSession;
import com.syvavex.base.StandInTestRunner;
import com.syvavex.base.authorization.activities.LoginActivity;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.mainhall.MainHallActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import standin.server.ApiServer;

/** Fingerprint: after a password login the user enrols the fingerprint; the next start signs in with it. */
@RunWith(StandInTestRunner.class)
public class FingerprintJobTest {

    @After
    public void signOut() {
        // Runs even when the test fails, so HTTPClient keeps no session or user into the next
        // test.
        StandInSession.signOut();
    }

    @Test
    public void userEnrolsAFingerprintAndSignsInWithIt() throws Exception {
        // a device with a fingerprint sensor
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager sensor = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        ApiServer.register("gina", "jade42");
        LoginActivity login = logIn("gina", "jade42");

        // The offer comes only after the login answer arrives, so the test polls the latest dialog
        // for its text.
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "use biometric data"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        touchSensor();
        nextStarted(login, MainHallActivity.class);
        // Signing out between the two logins leaves the second one to rely on what enrolment
        // stored.
        StandInSession.signOut();

        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View fingerprint = again.findViewById(R.id.imgFingerprintLogin);
        // Enrolment must have made the fingerprint button visible on the next login screen.
        assertEquals(View.VISIBLE, fingerprint.getVisibility());
        fingerprint.performClick();
        touchSensor();
        // signed in with the password the key store decrypts
        waitFor(() -> "gina".equals(HTTPClient.getInstance().getUser()));
        nextStarted(again, MainHallActivity.class);
    }

    /**
     * The last prompt that was authenticated. It lets touchSensor tell a new prompt from the one
     * already passed.
     */
    private BiometricPrompt shown;

    /** The user lays an enrolled finger on the sensor once a new prompt shows. */
    private void touchSensor() throws Exception {
        // Without the identity check, the second touch could re-authenticate the enrolment prompt
        // before the login prompt appears.
        waitFor(() -> ShadowBiometricPrompt.getCurrentPrompt() != null && ShadowBiometricPrompt.getCurrentPrompt() != shown);
        shown = ShadowBiometricPrompt.getCurrentPrompt();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    }
}
