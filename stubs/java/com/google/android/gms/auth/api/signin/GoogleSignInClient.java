// Stand-in for Google Sign-In's GoogleSignInClient (play-services-auth, not served here).
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private final Context context;

    GoogleSignInClient(Context context) {
        this.context = context;
    }

    /** The sign-in screen's intent. */
    public Intent getSignInIntent() {
        return new Intent(context, SignInHubActivity.class);
    }

    /**
     * Clears nothing, unlike the real sign-out.
     */
    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
