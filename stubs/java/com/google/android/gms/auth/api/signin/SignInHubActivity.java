// Stand-in for Google Sign-In's sign-in screen (play-services-auth, not served here): there is no account
// chooser, so it signs in the device's one Google account at once and returns it with its ID token, which
// stays the same for that account from sign-in to sign-in, and its photo URL (served by the stand-in servers).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

public class SignInHubActivity extends Activity {
    private static final String ID = UUID.randomUUID().toString();
    private static final GoogleSignInAccount DEVICE_ACCOUNT = new GoogleSignInAccount(ID,
            "https://photos.google.example/photos/" + ID + ".png");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT, DEVICE_ACCOUNT));
        finish();
    }
}
