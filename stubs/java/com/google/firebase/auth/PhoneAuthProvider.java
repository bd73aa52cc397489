// Stand-in for Firebase Authentication's PhoneAuthProvider (firebase-auth, not served here): no SMS can leave
// this machine, so a verification makes a six-digit code for the number, reports it sent, and then delivers it
// as the device's SMS auto-retrieval does (onVerificationCompleted with a credential carrying the code).
// FirebaseAuth.signInWithCredential checks a credential against the code sent.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {
    private static final PhoneAuthProvider INSTANCE = new PhoneAuthProvider();
    private static final SecureRandom random = new SecureRandom();

    /** Codes sent, by verification id: {phone number, code}. */
    private final Map<String, String[]> sent = new ConcurrentHashMap<>();

    public static PhoneAuthProvider getInstance() {
        return INSTANCE;
    }

    /**
     * The timeout is ignored and verification never fails, unlike Firebase.
     */
    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Executor executor,
                                  OnVerificationStateChangedCallbacks callbacks) {
        String verificationId = UUID.randomUUID().toString();
        String code = String.valueOf(100000 + random.nextInt(900000));
        sent.put(verificationId, new String[] {phoneNumber, code});
        executor.execute(() -> {
            callbacks.onCodeSent(verificationId, new ForceResendingToken());
            callbacks.onVerificationCompleted(new PhoneAuthCredential(verificationId, code));
        });
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    /** The phone number the credential's code was sent to, or null if it is not that code. */
    String phoneVerified(PhoneAuthCredential credential) {
        String[] phoneAndCode = credential.verificationId == null ? null : sent.get(credential.verificationId);
        return phoneAndCode != null && phoneAndCode[1].equals(credential.getSmsCode()) ? phoneAndCode[0] : null;
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }
    }

    public static class ForceResendingToken {
    }
}
