/*
 * Runs Google sign-in for the given activity, asking for an ID token for SERVER_CLIENT_ID and the
 * user's email. buildGoogleSignInClient must run first, because signIn does nothing while the
 * client is still null. handleSignInResult then reads the finished task, passes the ID token to
 * the callback and stores the photo URL in LoginActivity.socAvatarUrl.
 */
package com.syvavex.base.ui.component

import android.app.Activity

import com.facebook.login.widget.ProfilePictureView
import com.syvavex.base.authorization.activities.LoginActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.zenberel.utils.Log

class GoogleSingInComponent(private val act: Activity) {

    private var googleSignInClient: GoogleSignInClient? = null

    private val SERVER_CLIENT_ID = "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com"

    fun buildGoogleSignInClient() {
        val googleSignInOptions = GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(SERVER_CLIENT_ID)
                .requestEmail()
                .build()
        googleSignInClient = GoogleSignIn.getClient(act, googleSignInOptions)
    }

    fun signIn() {
        // Signs out first so an account picked earlier is not reused silently.
        googleSignInClient?.signOut()
        val signInIntent = googleSignInClient?.signInIntent
        if (signInIntent != null)
            // 9001 is the request code that comes back with the result in the activity's
            // onActivityResult.
            act.startActivityForResult(signInIntent, 9001)
    }

    fun handleSignInResult(completedTask: Task<GoogleSignInAccount>, callback: (String?) -> Unit) {
        try {
            // getResult throws ApiException when sign-in failed; in that case only the status code
            // is logged and the callback is never called.
            val account = completedTask.getResult(ApiException::class.java)
            Log.w(ProfilePictureView.TAG, "signInResult: success")
            // A null account or a missing token reaches the callback as null.
            val socialToken = account?.idToken
            LoginActivity.socAvatarUrl = account?.photoUrl?.toString()
            callback(socialToken)
        } catch (e: ApiException) {
            // The ApiException status code indicates the detailed failure reason.
            Log.w(ProfilePictureView.TAG, "signInResult: failed code=${e.statusCode}")
        }
    }

}
