// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth, not served here): there is no
// Firebase project, so this signs in on the device alone. An anonymous sign-in makes a user with a new uid
// (kept until another sign-in) and an ID token for it; a phone sign-in succeeds when the credential's code is
// the one PhoneAuthProvider texted for that verification, and signs in a user with that phone number. The
// phone users it signed in are kept as the service's user records, which the account server looks up by uid
// (the JVM's system property standin.phoneauth.<uid>: the stand-in servers run outside the app's class loader).
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private volatile FirebaseUser currentUser;
    private volatile String idToken;

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** The signed-in user, or null. */
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Like Firebase, tells a new listener the current state, on the main thread. */
    public void addAuthStateListener(AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onAuthStateChanged(this));
    }

    /**
     * Listeners are never kept, so later sign-ins reach none, unlike Firebase, which tells them of
     * every change.
     */
    public void removeAuthStateListener(AuthStateListener listener) {
    }

    /** Keeps an anonymous user already signed in, as Firebase does. */
    public synchronized Task<AuthResult> signInAnonymously() {
        if (currentUser == null || currentUser.getPhoneNumber() != null) signIn(null);
        FirebaseUser user = currentUser;
        return Tasks.forResult(() -> user);
    }

    public synchronized Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        String phone = PhoneAuthProvider.getInstance().phoneVerified(credential);
        if (phone == null) {
            return Tasks.forException(new FirebaseException("The SMS verification code is invalid."));
        }
        FirebaseUser user = signIn(phone);
        return Tasks.forResult(() -> user);
    }

    /**
     * forceRefresh is ignored; the token stays the same until the next sign-in.
     */
    public Task<GetTokenResult> getAccessToken(boolean forceRefresh) {
        if (currentUser == null) return Tasks.forException(new FirebaseException("No user is signed in"));
        return Tasks.forResult(new GetTokenResult(idToken));
    }

    private FirebaseUser signIn(String phone) {
        String uid = UUID.randomUUID().toString().replace("-", "");
        idToken = UUID.randomUUID().toString();
        if (phone != null) System.setProperty("standin.phoneauth." + uid, phone);
        currentUser = new FirebaseUser() {
            @Override
            public String getUid() {
                return uid;
            }

            @Override
            public String getPhoneNumber() {
                return phone;
            }
        };
        return currentUser;
    }
}
