package com.zalrilin.redmahjonggc.support;

import static com.syvavex.base.StandInSession.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.syvavex.base.R;
import com.syvavex.base.StandInSession;
import com.syvavex.base.StandInTestRunner;
import com.syvavex.base.authorization.activities.LoginActivity;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.support.ContactUsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** Help: from the login screen and from the main hall, the help page of the app's assets; its contact link opens Contact us. */
@RunWith(StandInTestRunner.class)
public class HelpJobTest {

    @After
    public void signOut() {
        StandInSession.signOut();
    }

    @Test
    public void helpShowsTheHelpPageBeforeAndAfterSignInAndItsContactLinkOpensContactUs() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.helpButton).performClick();
        openHelp(login);

        MainHallActivity hall = StandInSession.signIn("hana", "lotus12");
        hall.findViewById(R.id.helpButton).performClick();
        Activity help = openHelp(hall);
        WebView page = help.findViewById(R.id.webview);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "file:///android_asset/help/contact_us.html");
        nextStarted(help, ContactUsActivity.class);
        // the ladder and forum links carry the session, so the browser gets them over https
        for (String link : new String[] {"ladder.html", "forum.html"}) {
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "file:///android_asset/help/" + link);
            assertEquals("https", shadowOf(help).getNextStartedActivity().getData().getScheme());
        }
    }

    /** Opens the help screen the given screen started and checks it shows the help page of the assets. */
    private static Activity openHelp(Activity from) throws Exception {
        Activity help = Robolectric.buildActivity(MahjongHelpActivity.class, nextStarted(from, MahjongHelpActivity.class))
                .setup().get();
        WebView page = help.findViewById(R.id.webview);
        assertEquals("file:///android_asset/help/help.html", shadowOf(page).getLastLoadedUrl());
        help.getAssets().open("help/help.html").close();
        return help;
    }
}
