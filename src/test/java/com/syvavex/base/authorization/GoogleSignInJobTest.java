package com.syvavex.base.authorization;

import static com.syvavex.base.StandInSession.nextStarted;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.SignInHubActivity;
import com.syvavex.base.R;
import com.syvavex.base.StandInSession;
import com.syvavex.base.StandInTestRunner;
import com.syvavex.base.authorization.activities.ChangeLoginActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import standin.server.ApiServer;

/** Google sign-in: the Google account's ID token opens a new account, whose user is asked for a name. */
@RunWith(StandInTestRunner.class)
public class GoogleSignInJobTest {

    @After
    public void signOut() {
        StandInSession.signOut();
    }

    @Test
    public void googleUserIsAskedForAName() throws Exception {
        ApiServer.start();
        Intent change = nextStarted(SocialSignInJobTest.signInWith(R.id.auth_with_gplus, SignInHubActivity.class), ChangeLoginActivity.class);
        ChangeLoginActivity screen = Robolectric.buildActivity(ChangeLoginActivity.class, change).setup().get();
        assertEquals(screen.getString(R.string.signup_note1), ((TextView) screen.findViewById(R.id.checkLoginNote)).getText().toString());
    }
}
