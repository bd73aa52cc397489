/*
 * Adapts platform BiometricPrompt events to the app's FingerprintCallback. On success it decrypts
 * the saved credentials with the cipher the scan unlocked, stores the login and password in
 * LoginPreference, and only then reports success. Error, help and failure events are forwarded
 * unchanged.
 */
package com.zenberel.utils.fingerprint;

import android.hardware.biometrics.BiometricPrompt;

import com.syvavex.base.data.preferences.LoginPreference;

import javax.crypto.Cipher;

public class BiometricCallback extends BiometricPrompt.AuthenticationCallback {

    /**
     * Receives every forwarded event; it is set once in the constructor.
     */
    private FingerprintCallback fingerprintCallback;

    public BiometricCallback(FingerprintCallback fingerprintCallback) {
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
        // The encoded string saved earlier is read first, so the cipher from the result can decode
        // it.
        LoginPreference preference = LoginPreference.Companion.getInstance();
        String encode = preference.getEncodeTouchID();
        try {
            String decode = null;
            String login = null;
            String password = null;

            // When the result has no crypto object, nothing is stored and
            // onAuthenticationSuccessful is not called, so the caller gets no success event.
            if (result.getCryptoObject() != null) {
                Cipher cipher = result.getCryptoObject().getCipher();
                // A null cipher leaves decode null, so both preferences are set to null and
                // success is still reported.
                if (cipher != null) {
                    decode = CryptoUtils.decode(encode, cipher);
                }
                // The decoded value holds the login and the password separated by '/'
                if (decode != null) {
                    // Limit 2 splits only at the first '/': "user/pa/ss" gives login "user" and
                    // password "pa/ss", so only the password can contain '/'.
                    String[] resultList = decode.split("/", 2);
                    login = resultList[0];
                    password = resultList[1];
                }
                preference.setDecodedLogin(login);
                preference.setDecodedPassword(password);

                fingerprintCallback.onAuthenticationSuccessful();
            }
        } catch (NullPointerException e) {
            // A NullPointerException from any step above is rethrown wrapped in a
            // RuntimeException.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onAuthenticationFailed() {
        super.onAuthenticationFailed();
        fingerprintCallback.onAuthenticationFailed();
    }
}
