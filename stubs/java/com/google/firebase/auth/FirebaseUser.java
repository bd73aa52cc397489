// Stand-in for Firebase Authentication's FirebaseUser (firebase-auth, not served here).
package com.google.firebase.auth;

public abstract class FirebaseUser {
    public abstract String getUid();

    public abstract String getPhoneNumber();
}
