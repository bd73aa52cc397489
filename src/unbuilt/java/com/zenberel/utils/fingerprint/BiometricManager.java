/*
 * Chooses between the platform BiometricPrompt and the fingerprint path inherited from
 * BiometricManagerV23, after checking permission, hardware and fingerprint availability.
 * BiometricBuilder collects the context and dialog texts, and build() hands them to the protected
 * constructor, which copies them into the inherited fields. The authenticate methods report the
 * first failing check to the FingerprintCallback. Otherwise they open either a first-time prompt,
 * which needs no crypto object, or a regular one that decrypts stored credentials.
 * cancelAuthentication stops whichever path BiometricUtils.isBiometricPromptEnabled selects.
 */
package com.zenberel.utils.fingerprint;

import android.content.Context;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

public class BiometricManager extends BiometricManagerV23 {

    /**
     * This signal is for the BiometricPrompt path; the inherited cancellationSignal serves the
     * legacy fingerprint path.
     */
    protected CancellationSignal cancellationSignalV28 = new CancellationSignal();

    /**
     * Protected, so instances come from BiometricBuilder.build(). The implicit no-argument super()
     * leaves context unset, which is why it is assigned here.
     */
    protected BiometricManager(BiometricBuilder builder) {
        context = builder.context;
        title = builder.title;
        subtitle = builder.subtitle;
        description = builder.description;
        negativeButtonText = builder.negativeButtonText;
    }

    /**
     * The checks run in a fixed order and stop at the first failure. With permission granted but
     * no supported hardware, only onBiometricAuthenticationNotSupported is called, even if
     * isFingerprintAvailable would also be false.
     */
    public void authenticateFirstV28(FingerprintCallback fingerprintCallback) {
        if (!BiometricUtils.isPermissionGranted(context)) {
            fingerprintCallback.onBiometricAuthenticationPermissionNotGranted();
        } else if (!BiometricUtils.isHardwareSupported(context)) {
            fingerprintCallback.onBiometricAuthenticationNotSupported();
        } else if (!BiometricUtils.isFingerprintAvailable(context)) {
            fingerprintCallback.onBiometricAuthenticationNotAvailable();
        } else {
            displayBiometricDialogFirst(fingerprintCallback);
        }
    }

    /**
     * Runs the same three checks as authenticateFirstV28, but a device that passes gets the dialog
     * that decrypts the stored login and password.
     */
    public void authenticateV28(FingerprintCallback fingerprintCallback) {
        if (!BiometricUtils.isPermissionGranted(context)) {
            fingerprintCallback.onBiometricAuthenticationPermissionNotGranted();
        } else if (!BiometricUtils.isHardwareSupported(context)) {
            fingerprintCallback.onBiometricAuthenticationNotSupported();
        } else if (!BiometricUtils.isFingerprintAvailable(context)) {
            fingerprintCallback.onBiometricAuthenticationNotAvailable();
        } else {
            displayBiometricDialog(fingerprintCallback);
        }
    }

    /**
     * Uses the same isBiometricPromptEnabled test as the display methods, so it cancels the signal
     * the running scan was given. A signal that is already canceled is left alone.
     */
    public void cancelAuthentication() {
        if (BiometricUtils.isBiometricPromptEnabled()) {
            if (!cancellationSignalV28.isCanceled()) cancellationSignalV28.cancel();
        } else {
            if (!cancellationSignal.isCanceled()) cancellationSignal.cancel();
        }
    }

    private void displayBiometricDialogFirst(FingerprintCallback fingerprintCallback) {
        if (BiometricUtils.isBiometricPromptEnabled()) {
            displayFirstBiometricPrompt(fingerprintCallback);
        } else {
            displayFirstLaunchFingerprint(fingerprintCallback);
        }
    }

    /**
     * The legacy branch calls the inherited displayFingerprint, which generates a key and shows
     * FingerprintDialog instead of the system prompt.
     */
    private void displayBiometricDialog(FingerprintCallback fingerprintCallback) {
        if (BiometricUtils.isBiometricPromptEnabled()) {
            displayBiometricPrompt(fingerprintCallback);
        } else {
            displayFingerprint(fingerprintCallback);
        }
    }

    private void displayBiometricPrompt(final FingerprintCallback fingerprintCallback) {
        // A canceled CancellationSignal stays canceled, so after cancelAuthentication a fresh one
        // is made before the next prompt.
        if (cancellationSignalV28.isCanceled()) cancellationSignalV28 = new CancellationSignal();
        // The crypto object from CryptoUtils.getCryptoObjectBio lets BiometricCallback take a
        // cipher from the result to decode the credentials. The negative button reports a user
        // cancel through onAuthenticationCancelled. Both the button listener and the
        // authentication callbacks run on the context's main executor.
        new BiometricPrompt.Builder(context)
                .setTitle(title)
                .setSubtitle(subtitle)
                .setDescription(description)
                .setNegativeButton(negativeButtonText, context.getMainExecutor(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                fingerprintCallback.onAuthenticationCancelled();
                            }
                        })
                .build()
                .authenticate(CryptoUtils.getCryptoObjectBio(), cancellationSignalV28, context.getMainExecutor(),
                        new BiometricCallback(fingerprintCallback));
    }

    private void displayFirstBiometricPrompt(final FingerprintCallback fingerprintCallback) {
        if (cancellationSignalV28.isCanceled()) cancellationSignalV28 = new CancellationSignal();
        // No crypto object is passed here, since BiometricCallbackFirstAuth ignores the result.
        // The negative button reports onAuthenticationCancelledFirstAuth, so the caller can tell a
        // first-time cancel apart from a regular one.
        new BiometricPrompt.Builder(context)
                .setTitle(title)
                .setSubtitle(subtitle)
                .setDescription(description)
                .setNegativeButton(negativeButtonText, context.getMainExecutor(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                fingerprintCallback.onAuthenticationCancelledFirstAuth();
                            }
                        })
                .build()
                .authenticate(cancellationSignalV28, context.getMainExecutor(),
                        new BiometricCallbackFirstAuth(fingerprintCallback));
    }

    /**
     * Each setter returns the builder so calls can be chained. Texts that are never set stay null
     * and are passed on as null.
     */
    public static class BiometricBuilder {
        private Context context;
        private String title;
        private String subtitle;
        private String description;
        private String negativeButtonText;

        public BiometricBuilder(Context context) {
            this.context = context;
        }

        public BiometricBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public BiometricBuilder setSubtitle(String subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        public BiometricBuilder setDescription(String description) {
            this.description = description;
            return this;
        }

        public BiometricBuilder setNegativeButtonText(String negativeButtonText) {
            this.negativeButtonText = negativeButtonText;
            return this;
        }

        /**
         * Each call creates a new manager with its own pair of cancellation signals and the
         * builder's current values.
         */
        public BiometricManager build() {
            return new BiometricManager(this);
        }
    }
}
