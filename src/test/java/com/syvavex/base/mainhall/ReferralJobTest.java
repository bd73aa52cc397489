/*
 * Signs in as kira, opens the referral screen through the hall menu and checks the link it shares.
 * ReferralActivity is built from the Intent the hall started, its Share button is clicked, and the
 * chooser Intent that follows is unwrapped. The inner send Intent's text is parsed as a URI, and
 * its link query parameter must name the user.
 */
package com.syvavex.base.mainhall;

import static com.syvavex.base.StandInSession.next;
import static com.syvavex.base.StandInSession.nextStarted;
import static com.syvavex.base.StandInSession.withText;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import com.syvavex.base.R;
import com.syvavex.base.StandInSession;
import com.syvavex.base.StandInTestRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** Referral from the main hall menu: Share offers the apps to send a link that names the user as the one who invites. */
@RunWith(StandInTestRunner.class)
public class ReferralJobTest {

    @After
    public void signOut() {
        // Runs after each test, even a failed one, so that no signed-in state carries into the
        // next test.
        StandInSession.signOut();
    }

    @Test
    public void shareCarriesTheLinkWithTheUsersName() throws Exception {
        MainHallActivity hall = StandInSession.signIn("kira", "maple30");
        hall.findViewById(R.id.menuButton).performClick();
        withText(hall.getWindow().getDecorView(), hall.getString(R.string.referral)).performClick();

        ReferralActivity referral = Robolectric.buildActivity(ReferralActivity.class, nextStarted(hall, ReferralActivity.class))
                .setup().get();
        referral.findViewById(R.id.shareButton).performClick();

        Intent chooser = next(referral);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // EXTRA_TEXT holds a whole URI. The referral address sits inside it as the link parameter,
        // which getQueryParameter decodes before the comparison.
        Uri link = Uri.parse(send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("https://www.games.example/?pal=kira", link.getQueryParameter("link"));
    }
}
