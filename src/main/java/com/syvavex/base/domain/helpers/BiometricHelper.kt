/*
 * Wraps the AndroidX BiometricPrompt for the login and preferences screens and sends each
 * authentication outcome back to whichever screen owns it. showDialog builds the prompt on the
 * main-thread executor. It picks the callback target from the firstAuth flag and the activity's
 * runtime class. It then either opens the prompt at once or ties it to the login fingerprint icon.
 * isHardwareSupported is a separate check that needs no earlier call.
 */
package com.syvavex.base.domain.helpers

import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import com.syvavex.base.R
import com.syvavex.base.authorization.activities.LoginActivity
import com.syvavex.base.mainhall.setting.PreferencesActivity
import java.util.concurrent.Executor

class BiometricHelper(val activity: AppCompatActivity) {

    /**
     * Set only by showDialog; because they are lateinit, reading them before that call throws.
     */
    private lateinit var executor: Executor
    private lateinit var biometricPrompt: BiometricPrompt
    private lateinit var promptInfo: BiometricPrompt.PromptInfo
    /**
     * Of these codes, only BIOMETRIC_ERROR_USER_CANCELED is compared in this class, against the
     * errorCode the prompt reports.
     */
    var  BIOMETRIC_ACQUIRED_GOOD = 0
        private set
    val BIOMETRIC_ACQUIRED_IMAGER_DIRTY = 3
    val BIOMETRIC_ACQUIRED_INSUFFICIENT = 2
    val BIOMETRIC_ACQUIRED_PARTIAL = 1
    val BIOMETRIC_ACQUIRED_TOO_FAST = 5
    val BIOMETRIC_ACQUIRED_TOO_SLOW = 4
    val BIOMETRIC_ERROR_CANCELED = 5
    val BIOMETRIC_ERROR_HW_NOT_PRESENT = 12
    val BIOMETRIC_ERROR_HW_UNAVAILABLE = 1
    val BIOMETRIC_ERROR_LOCKOUT = 7
    val BIOMETRIC_ERROR_LOCKOUT_PERMANENT = 9
    val BIOMETRIC_ERROR_NO_BIOMETRICS = 11
    val BIOMETRIC_ERROR_NO_SPACE = 4
    val BIOMETRIC_ERROR_TIMEOUT = 3
    val BIOMETRIC_ERROR_UNABLE_TO_PROCESS = 2
    val BIOMETRIC_ERROR_USER_CANCELED = 10
    val BIOMETRIC_ERROR_VENDOR = 8
    val BIOMETRIC_USE_PASSWORD= 13


    /**
     * With firstAuth true, both outcomes go to LoginActivity's first-auth handlers, so the
     * activity must be a LoginActivity. With false, the target is chosen by comparing the
     * activity's class.
     */
    fun showDialog(firstAuth: Boolean) {
        executor = ContextCompat.getMainExecutor(activity)
        biometricPrompt = BiometricPrompt(activity,
            executor, object : BiometricPrompt.AuthenticationCallback() {

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    super.onAuthenticationError(errorCode, errString)
                    // If the user cancels (code 10) during a first auth, the login screen still
                    // continues to the main hall. A later cancel shows a toast and, outside the
                    // login screen, reports the error to preferences.
                    if (errorCode == BIOMETRIC_ERROR_USER_CANCELED) {
                        if (firstAuth) {
                            (activity as LoginActivity).startMainHallWhenBiometricOnFirstAuthCancelled()
                        } else {
                            Toast.makeText(
                                activity,
                                "Authentication canceled",
                                Toast.LENGTH_LONG
                            ).show()
                            if (activity.javaClass != LoginActivity::class.java) {
                                (activity as PreferencesActivity).onAuthenticationError()
                            }
                        }
                    } else {
                        // Any other error code, including the library's report for the "Use
                        // account password" button, is ignored on the login screen and forwarded
                        // to preferences elsewhere.
                        if (activity.javaClass != LoginActivity::class.java) {
                            (activity as PreferencesActivity).onAuthenticationError()
                        }
                    }
                }

                override fun onAuthenticationSucceeded(
                    result: BiometricPrompt.AuthenticationResult
                ) {
                    super.onAuthenticationSucceeded(result)
                    if (firstAuth) {
                        (activity as LoginActivity).startMainHallWhenBiometricOnFirstAuthenticationSuccessful()
                    } else {
                        // This is an exact class match, so only LoginActivity itself takes the
                        // login path. Any other activity is cast to PreferencesActivity.
                        if (activity.javaClass == LoginActivity::class.java) {
                            (activity as LoginActivity).loginWhenBiometricAuthenticationSuccessful()
                        } else {
                            (activity as PreferencesActivity).onAuthenticationSuccessful()
                        }
                    }
                }
                // An attempt that was read but not recognised; nothing is dispatched.
                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                }
            })
        promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Biometric login for my app")
            .setSubtitle("Log in using your biometric credential")
            .setNegativeButtonText("Use account password")
            .build()
        if (firstAuth) {
            biometricPrompt.authenticate(promptInfo)
        }
        // On the login screen the prompt is opened from the fingerprint icon
        if (activity.javaClass == LoginActivity::class.java) {
            // Each tap on the icon reopens the same prompt with the same callback.
            activity.findViewById<ImageView>(R.id.imgFingerprintLogin).setOnClickListener {
                biometricPrompt.authenticate(promptInfo)
            }
        } else {
            biometricPrompt.authenticate(promptInfo)
        }
    }

    /**
     * Checks only whether fingerprint hardware is present, not whether a fingerprint is enrolled.
     */
    fun isHardwareSupported() : Boolean {
        return FingerprintManagerCompat.from(activity).isHardwareDetected
    }

}
