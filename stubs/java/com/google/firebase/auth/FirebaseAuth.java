// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth, not served here):
// there is no Firebase project, so nobody is ever signed in and every sign-in attempt fails.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** Always null: no user is signed in. */
    public FirebaseUser getCurrentUser() {
        return null;
    }

    /** Like Firebase, tells a new listener the current state, on the main thread. */
    public void addAuthStateListener(AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onAuthStateChanged(this));
    }

    public void removeAuthStateListener(AuthStateListener listener) {
    }

    public Task<AuthResult> signInAnonymously() {
        return Tasks.forException(notAvailable());
    }

    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        return Tasks.forException(notAvailable());
    }

    public Task<GetTokenResult> getAccessToken(boolean forceRefresh) {
        return Tasks.forException(notAvailable());
    }

    private static FirebaseException notAvailable() {
        return new FirebaseException("Firebase Authentication is not available");
    }
}
