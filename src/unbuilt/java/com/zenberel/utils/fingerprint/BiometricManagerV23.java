/*
 * Runs fingerprint authentication through FingerprintManagerCompat. Each display method first
 * calls generateKey to create an AES/CBC keystore key that requires user authentication, then
 * cipherInit to get a Cipher bound to it. Authentication starts on cancellationSignal only when
 * cipherInit returns true, and two of the three methods then show a FingerprintDialog. Results go
 * back through the FingerprintCallback passed in. The keystore and key generator are static and
 * shared by all instances, while the cipher, dialog and crypto object belong to the instance and
 * are overwritten on each call.
 */
package com.zenberel.utils.fingerprint;

import static android.security.keystore.KeyProperties.BLOCK_MODE_CBC;
import static android.security.keystore.KeyProperties.ENCRYPTION_PADDING_PKCS7;
import static android.security.keystore.KeyProperties.KEY_ALGORITHM_AES;
import static android.security.keystore.KeyProperties.PURPOSE_DECRYPT;
import static android.security.keystore.KeyProperties.PURPOSE_ENCRYPT;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

import com.syvavex.base.data.preferences.LoginPreference;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class BiometricManagerV23 {

    /**
     * Set by the one-argument constructor here, or directly by the BiometricManager constructor;
     * the no-argument constructor leaves it null.
     */
    protected Context context;
    protected CancellationSignal cancellationSignal = new CancellationSignal();
    /**
     * Texts for FingerprintDialog. Nothing in this class assigns them; the BiometricManager
     * constructor copies them from its builder.
     */
    protected String title, subtitle, description, negativeButtonText;
    private static final String KEY_STORE = "AndroidKeyStore";
    /**
     * The alias under which generateKey stores the key and cipherInit looks it up, so both must
     * use the same name.
     */
    private static final String KEY_NAME = "KEY_FINGER";
    /**
     * Static, so the keystore loaded by the latest generateKey call is shared with every instance
     * and read by cipherInit.
     */
    private static KeyStore keyStore;
    private static KeyGenerator keyGenerator;

    /**
     * Set by cipherInit and wrapped into cryptoObjectCompat by each display method.
     */
    private Cipher cipher;
    /**
     * Null until displayFingerprintDialog runs, which is why dismissDialog checks it.
     */
    private FingerprintDialog fingerprintDialog;
    private FingerprintManagerCompat.CryptoObject cryptoObjectCompat;

    public BiometricManagerV23() {

    }

    public BiometricManagerV23(Context context) {
        this.context = context;
    }

    /**
     * Goes straight to displayFingerprintPref with none of the permission or hardware checks
     * BiometricManager performs.
     */
    public void authenticatePref(FingerprintCallback fingerprintCallback) {
        displayFingerprintPref(fingerprintCallback);
    }

    /**
     * On success, decrypts the stored credentials and saves the login and password. If cipherInit
     * returns false because the key was invalidated, no scan starts, no dialog appears and the
     * callback is never called.
     */
    public void displayFingerprint(FingerprintCallback fingerprintCallback) {
        generateKey();
        if (cipherInit()) {

            cryptoObjectCompat = new FingerprintManagerCompat.CryptoObject(cipher);

            // The scan starts here, before the dialog is shown at the end of the method, and
            // cancellationSignal lets the caller stop it.
            FingerprintManagerCompat.from(context)
                    .authenticate(CryptoUtils.getCryptoObject(), 0, cancellationSignal,
                            new FingerprintManagerCompat.AuthenticationCallback() {
                                @Override
                                public void onAuthenticationError(int errorCode, final CharSequence errString) {
                                    super.onAuthenticationError(errorCode, errString);
                                    fingerprintCallback.onAuthenticationError(errorCode, errString);
                                }

                                @Override
                                public void onAuthenticationHelp(int helpCode,
                                                                 CharSequence helpString) {
                                    super.onAuthenticationHelp(helpCode, helpString);
                                    fingerprintCallback.onAuthenticationHelp(helpCode, helpString);
                                }

                                @Override
                                public void onAuthenticationSucceeded(
                                        final FingerprintManagerCompat.AuthenticationResult result) {
                                    super.onAuthenticationSucceeded(result);
                                    LoginPreference preference = LoginPreference.Companion.getInstance();
                                    String encode = preference.getEncodeTouchID();

                                    // This local shadows the cipher field. It holds the cipher
                                    // carried by the authenticated result and is null when the
                                    // result has no crypto object.
                                    Cipher cipher;
                                    if (result.getCryptoObject() != null) {
                                        cipher = result.getCryptoObject().getCipher();
                                    } else {
                                        cipher = null;
                                    }

                                    String decode = null;
                                    // Without a cipher, decode stays null and null is passed for
                                    // both login and password below.
                                    if (cipher != null) {
                                        decode = CryptoUtils.decode(encode, cipher);
                                    }

                                    String login = null;
                                    String password = null;

                                    // The decoded value holds the login and the password separated by '/'
                                    if (decode != null) {
                                        // Limit 2 splits only at the first '/': "user/pa/ss" gives
                                        // login "user" and password "pa/ss".
                                        String[] resultList = decode.split("/", 2);
                                        login = resultList[0];
                                        password = resultList[1];
                                    }
                                    // Called even when decode is null, in which case null is
                                    // stored for both values.
                                    preference.setDecodedLogin(login);
                                    preference.setDecodedPassword(password);

                                    // The dialog is closed before the caller is told, so it is
                                    // gone by the time the caller reacts to success.
                                    dismissDialog();
                                    fingerprintCallback.onAuthenticationSuccessful();
                                }

                                @Override
                                public void onAuthenticationFailed() {
                                    super.onAuthenticationFailed();
                                    fingerprintCallback.onAuthenticationFailed();
                                }
                            }, null);

            displayFingerprintDialog(fingerprintCallback);
        }
    }

    /**
     * First-time path: it passes the freshly initialised cipher in cryptoObjectCompat but ignores
     * the result on success. It reports onFirstAuthenticationSuccessful instead of decoding stored
     * credentials.
     */
    public void displayFirstLaunchFingerprint(final FingerprintCallback fingerprintCallback) {
        generateKey();
        if (cipherInit()) {

            cryptoObjectCompat = new FingerprintManagerCompat.CryptoObject(cipher);

            FingerprintManagerCompat.from(context)
                    .authenticate(cryptoObjectCompat, 0, cancellationSignal,
                            new FingerprintManagerCompat.AuthenticationCallback() {
                                @Override
                                public void onAuthenticationError(int errorCode, final CharSequence errString) {
                                    super.onAuthenticationError(errorCode, errString);
                                    fingerprintCallback.onAuthenticationError(errorCode, errString);
                                }

                                @Override
                                public void onAuthenticationHelp(int helpCode,
                                                                 CharSequence helpString) {
                                    super.onAuthenticationHelp(helpCode, helpString);
                                    fingerprintCallback.onAuthenticationHelp(helpCode, helpString);
                                }

                                @Override
                                public void onAuthenticationSucceeded(
                                        final FingerprintManagerCompat.AuthenticationResult result) {
                                    super.onAuthenticationSucceeded(result);
                                    dismissDialog();
                                    fingerprintCallback.onFirstAuthenticationSuccessful();
                                }

                                @Override
                                public void onAuthenticationFailed() {
                                    super.onAuthenticationFailed();
                                    fingerprintCallback.onAuthenticationFailed();
                                }
                            }, null);

            displayFingerprintDialog(fingerprintCallback);
        }
    }

    /**
     * Uses the same key and cipher setup and the same first-time success event as
     * displayFirstLaunchFingerprint. It neither shows nor dismisses a FingerprintDialog, so any
     * on-screen prompt is left to the caller.
     */
    public void displayFingerprintPref(FingerprintCallback fingerprintCallback) {
        generateKey();
        if (cipherInit()) {

            cryptoObjectCompat = new FingerprintManagerCompat.CryptoObject(cipher);

            FingerprintManagerCompat.from(context)
                    .authenticate(cryptoObjectCompat, 0, cancellationSignal,
                            new FingerprintManagerCompat.AuthenticationCallback() {
                                @Override
                                public void onAuthenticationError(int errorCode, final CharSequence errString) {
                                    super.onAuthenticationError(errorCode, errString);
                                    fingerprintCallback.onAuthenticationError(errorCode, errString);
                                }

                                @Override
                                public void onAuthenticationHelp(int helpCode,
                                                                 CharSequence helpString) {
                                    super.onAuthenticationHelp(helpCode, helpString);
                                    fingerprintCallback.onAuthenticationHelp(helpCode, helpString);
                                }

                                @Override
                                public void onAuthenticationSucceeded(
                                        final FingerprintManagerCompat.AuthenticationResult result) {
                                    super.onAuthenticationSucceeded(result);
                                    fingerprintCallback.onFirstAuthenticationSuccessful();
                                }

                                @Override
                                public void onAuthenticationFailed() {
                                    super.onAuthenticationFailed();
                                    fingerprintCallback.onAuthenticationFailed();
                                }
                            }, null);
        }
    }

    /**
     * Each call replaces the previous reference, so dismissDialog can only close the most recent
     * dialog. The dialog receives the callback so its own button can report to the caller.
     */
    private void displayFingerprintDialog(FingerprintCallback fingerprintCallback) {
        fingerprintDialog = new FingerprintDialog(context, fingerprintCallback);
        fingerprintDialog.setTitle(title);
        fingerprintDialog.setSubtitle(subtitle);
        fingerprintDialog.setDescription(description);
        fingerprintDialog.setButtonText(negativeButtonText);
        fingerprintDialog.show();
    }

    private void dismissDialog() {
        if (fingerprintDialog != null) {
            fingerprintDialog.dismiss();
        }
    }

    /**
     * Generates a key under KEY_NAME on each call. The key is AES, usable for encryption and
     * decryption in CBC mode with PKCS7 padding. Because setUserAuthenticationRequired(true) is
     * set, the keystore lets a cipher use the key only after the user authenticates.
     */
    public void generateKey() {
        try {
            keyStore = KeyStore.getInstance(KEY_STORE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            keyGenerator = KeyGenerator.getInstance(KEY_ALGORITHM_AES,
                    KEY_STORE);
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new RuntimeException("Failed to get KeyGenerator instance", e);
        }

        try {
            // The Android keystore has to be loaded, with a null parameter, before keys can be
            // generated in it or read from it.
            keyStore.load(null);
            keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_NAME,
                    PURPOSE_ENCRYPT | PURPOSE_DECRYPT)
                    .setBlockModes(BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(
                            ENCRYPTION_PADDING_PKCS7)
                    .build());
            // With a generator from the Android keystore provider, the new key is kept in the
            // keystore under KEY_NAME, so the returned object is not needed.
            keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException |
                InvalidAlgorithmParameterException
                | CertificateException | IOException exc) {
            throw new RuntimeException(exc);
        }
    }

    /**
     * Returns true when the cipher is ready and false only when the stored key was permanently
     * invalidated; every other failure becomes a RuntimeException.
     */
    public boolean cipherInit() {
        try {
            // Builds the transformation "AES/CBC/PKCS7Padding" from the same constants as the key
            // spec, which must match for init to accept the key.
            cipher = Cipher.getInstance(KEY_ALGORITHM_AES + "/"
                    + BLOCK_MODE_CBC + "/"
                    + ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException |
                NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get Cipher", e);
        }

        try {
            keyStore.load(null);
            // Looks up the key generateKey just stored. Keystore keys take no password, so null is
            // passed.
            SecretKey key = (SecretKey) keyStore.getKey(KEY_NAME,null);
            // Initialised for encryption; this is the cipher that cryptoObjectCompat wraps.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (KeyPermanentlyInvalidatedException e) {
            // A false result makes each display method skip the scan and the dialog entirely.
            return false;
        } catch (KeyStoreException | CertificateException
                | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        }
    }
}
