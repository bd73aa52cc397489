// Stand-in for Google Sign-In (com.google.android.gms:play-services-auth, not served here):
// the sign-in screen (SignInHubActivity) signs in the device's Google account; a sign-in result
// counts only when the result intent carries an account under "googleSignInAccount" (as the
// sign-in screen returns it), else it is a cancel.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    static final String EXTRA_ACCOUNT = "googleSignInAccount";

    private GoogleSignIn() {
    }

    /**
     * The options are ignored, unlike the real client, which uses them.
     */
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        Object account = data == null ? null : data.getSerializableExtra(EXTRA_ACCOUNT);
        if (account instanceof GoogleSignInAccount) {
            return Tasks.forResult((GoogleSignInAccount) account);
        }
        return Tasks.forException(new ApiException(Status.RESULT_CANCELED));
    }
}
