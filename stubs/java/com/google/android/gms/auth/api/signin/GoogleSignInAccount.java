// Stand-in for Google Sign-In's GoogleSignInAccount (play-services-auth, not served here).
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

import java.io.Serializable;

/**
 * Serializable, unlike the library's Parcelable account; holds two fields.
 */
public class GoogleSignInAccount implements Serializable {
    private final String idToken;
    private final String photoUrl;

    public GoogleSignInAccount(String idToken, String photoUrl) {
        this.idToken = idToken;
        this.photoUrl = photoUrl;
    }

    public String getIdToken() {
        return idToken;
    }

    public Uri getPhotoUrl() {
        return photoUrl == null ? null : Uri.parse(photoUrl);
    }
}
