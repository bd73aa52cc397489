/*
 * Opens the login screen from a Firebase dynamic link whose target carries an inviting player's
 * name. It taps "new player" and builds the sign-up form from the intent that was started. It then
 * checks that the form's recommender field already holds that name and cannot be edited.
 */
package com.syvavex.base.authorization;

import static com.syvavex.base.StandInSession.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.syvavex.base.R;
import com.syvavex.base.StandInTestRunner;
import com.syvavex.base.authorization.activities.LoginActivity;
import com.syvavex.base.authorization.activities.RegitrationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import standin.server.ApiServer;

/** Referral link: the app opened from a player's invitation link names that player as recommender on the sign-up form. */
@RunWith(StandInTestRunner.class)
public class ReferralLinkJobTest {

    @Test
    public void invitedPlayerSignsUpWithTheRecommender() throws Exception {
        // ApiServer must be running before the login screen is built.
        ApiServer.start();
        // the link as ReferralActivity builds it for the player kenji
        Uri link = FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLink(Uri.parse("https://www.games.example/?pal=kenji"))
                .setDomainUriPrefix("https://referral.example")
                .buildDynamicLink().getUri();
        // Starting the login screen with an ACTION_VIEW intent whose data is the link mimics the
        // app being opened from that link.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();
        // The recommender taken from the link must still reach the sign-up form when it is opened
        // this way.
        login.findViewById(R.id.newPlayerButton).performClick();

        RegitrationActivity form = Robolectric.buildActivity(RegitrationActivity.class, nextStarted(login, RegitrationActivity.class)).setup().get();
        EditText recommender = form.findViewById(R.id.recommender);
        assertEquals("kenji", recommender.getText().toString());
        // The field is disabled, so the invited player cannot change the recommender.
        assertFalse(recommender.isEnabled());
    }
}
