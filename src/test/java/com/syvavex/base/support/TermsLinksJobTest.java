/*
 * Signs in, taps the avatar to reach the VIP signup form, taps its Terms text and checks what the
 * web viewer loads. The loaded helper builds the viewer from the intent the form started and reads
 * the last URL its WebView was asked to load, and the test compares that URL with
 * WebViewActivity.INTENT_PARAM_USE_TERMS_URL.
 */
package com.syvavex.base.support;

import static com.syvavex.base.StandInSession.nextStarted;
import static com.syvavex.base.StandInSession.signIn;
import static com.syvavex.base.StandInSession.withText;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.syvavex.base.R;
import com.syvavex.base.StandInSession;
import com.syvavex.base.StandInTestRunner;
import com.syvavex.base.authorization.activities.VipSignupActivity;
import com.syvavex.base.mainhall.MainHallActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The registration form's terms link opens the terms in the web viewer. */
@RunWith(StandInTestRunner.class)
public class TermsLinksJobTest {

    @After
    public void signOut() {
        // Ends the session that the test's signIn opened, so the next test starts signed out.
        StandInSession.signOut();
    }

    @Test
    public void termsLinkOpensTheTermsPage() throws Exception {
        MainHallActivity hall = signIn("nina", "willow2");

        hall.findViewById(R.id.userAvatarView).performClick();
        // Robolectric does not start activities by itself, so nextStarted supplies the intent the
        // hall fired for VipSignupActivity, and setup() takes that screen through create, start
        // and resume so that its views exist.
        Activity form = Robolectric.buildActivity(VipSignupActivity.class, nextStarted(hall, VipSignupActivity.class)).setup().get();
        withText(form.findViewById(android.R.id.content), "Terms").performClick();
        assertEquals(WebViewActivity.INTENT_PARAM_USE_TERMS_URL, loaded(nextStarted(form, WebViewActivity.class)));
    }

    /** The page the web viewer loads for the given start. */
    private static String loaded(Intent intent) {
        WebViewActivity viewer = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // getLastLoadedUrl is the shadow's record of the last URL loaded into the WebView, read
        // after setup has finished.
        return shadowOf((WebView) viewer.findViewById(R.id.webview)).getLastLoadedUrl();
    }
}
