/*
 * Forwards BiometricPrompt events to a FingerprintCallback for the first-time prompt. Success maps
 * to onFirstAuthenticationSuccessful without reading the result, because that prompt is started
 * without a crypto object.
 */
package com.zenberel.utils.fingerprint;

import android.hardware.biometrics.BiometricPrompt;

public class BiometricCallbackFirstAuth extends BiometricPrompt.AuthenticationCallback {

    private FingerprintCallback fingerprintCallback;

    public BiometricCallbackFirstAuth(FingerprintCallback fingerprintCallback) {
        this.fingerprintCallback = fingerprintCallback;
    }

    @Override
    public void onAuthenticationError(int errorCode, final CharSequence errString) {
        super.onAuthenticationError(errorCode, errString);
        fingerprintCallback.onAuthenticationError(errorCode, errString);
    }

    @Override
    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
        super.onAuthenticationHelp(helpCode, helpString);
        fingerprintCallback.onAuthenticationHelp(helpCode, helpString);
    }

    @Override
    public void onAuthenticationSucceeded(final BiometricPrompt.AuthenticationResult result) {
        super.onAuthenticationSucceeded(result);
        // No cipher is read and no credentials are stored here, unlike BiometricCallback's success
        // handler.
        fingerprintCallback.onFirstAuthenticationSuccessful();
    }

    @Override
    public void onAuthenticationFailed() {
        super.onAuthenticationFailed();
        fingerprintCallback.onAuthenticationFailed();
    }
}
