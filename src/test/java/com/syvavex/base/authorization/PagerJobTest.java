package com.syvavex.base.authorization;

import static com.syvavex.base.StandInSession.logIn;
import static com.syvavex.base.StandInSession.nextStarted;
import static com.syvavex.base.StandInSession.shows;
import static org.junit.Assert.assertTrue;

import com.syvavex.base.R;
import com.syvavex.base.StandInSession;
import com.syvavex.base.StandInTestRunner;
import com.syvavex.base.authorization.activities.LoginActivity;
import com.syvavex.base.authorization.activities.PagerActivity;
import com.syvavex.base.authorization.activities.PromotionActivity;
import com.syvavex.base.mainhall.MainHallActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import standin.server.ApiServer;

/** Pager and promotion: messages left for a user and the operator's bonus are shown right after login. */
@RunWith(StandInTestRunner.class)
public class PagerJobTest {

    @After
    public void signOut() {
        StandInSession.signOut();
    }

    @Test
    public void userSeesPagerMessagesAndTheBonusAtLogin() throws Exception {
        ApiServer.register("lena", "lotus3");
        ApiServer.page("lena", "Rematch tonight at eight?");
        ApiServer.grantBonus("lena", "Jan 31");
        LoginActivity login = logIn("lena", "lotus3");

        // started in turn, over the main hall: the pager, then the promotion (the latest start comes first here)
        nextStarted(login, MainHallActivity.class);
        PromotionActivity promotion = Robolectric.buildActivity(PromotionActivity.class,
                nextStarted(login, PromotionActivity.class)).setup().get();
        assertTrue(shows(promotion.findViewById(R.id.subtitle), "Jan 31"));
        PagerActivity pager = Robolectric.buildActivity(PagerActivity.class, nextStarted(login, PagerActivity.class)).setup().get();
        assertTrue(shows(pager.findViewById(R.id.listView), "Rematch tonight at eight?"));
    }
}
