package com.syvavex.base.authorization;

import static com.syvavex.base.StandInSession.logIn;
import static com.syvavex.base.StandInSession.next;
import static com.syvavex.base.StandInSession.nextStarted;
import static com.syvavex.base.StandInSession.shows;
import static com.syvavex.base.StandInSession.waitFor;
import static com.syvavex.base.StandInSession.withText;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.syvavex.base.Game;
import com.syvavex.base.R;
import com.syvavex.base.StandInSession;
import com.syvavex.base.StandInTestRunner;
import com.syvavex.base.authorization.activities.LoginActivity;
import com.syvavex.base.authorization.activities.PagerActivity;
import com.syvavex.base.authorization.activities.PromotionActivity;
import com.syvavex.base.ladder.presentation.activities.challengeChat.LadderChallengeChatActivity;
import com.syvavex.base.mainhall.MainHallActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import standin.server.ApiServer;
import standin.server.LadderServer;

/**
 * Pager and promotion: messages left for a user (each paged once), the ladder challenges issued to the user and the
 * operator's bonus are shown right after login; a challenge's row opens its talk.
 */
@RunWith(StandInTestRunner.class)
public class PagerJobTest {

    @After
    public void signOut() {
        // Signs out after each test, so the next login starts without this session.
        StandInSession.signOut();
    }

    @Test
    public void userSeesPagerMessagesAndTheBonusAtLogin() throws Exception {
        // The message and the bonus are put on the server before the login, since both are shown
        // right after it.
        ApiServer.register("lena", "lotus3");
        ApiServer.page("lena", "Rematch tonight at eight?");
        ApiServer.grantBonus("lena", "Jan 31");
        LoginActivity login = logIn("lena", "lotus3");

        // started in turn, over the main hall: the pager, then the promotion (the latest start comes first here)
        nextStarted(login, MainHallActivity.class);
        PromotionActivity promotion = Robolectric.buildActivity(PromotionActivity.class,
                nextStarted(login, PromotionActivity.class)).setup().get();
        // The bonus's date shows in the promotion's subtitle.
        assertTrue(shows(promotion.findViewById(R.id.subtitle), "Jan 31"));
        PagerActivity pager = Robolectric.buildActivity(PagerActivity.class, nextStarted(login, PagerActivity.class)).setup().get();
        assertTrue(shows(pager.findViewById(R.id.listView), "Rematch tonight at eight?"));
    }

    @Test
    public void userOpensAChallengeFromThePagerAndIsPagedEachMessageOnce() throws Exception {
        ApiServer.start();
        ApiServer.register("nina", "jade42");
        // a game puts her on the ladder, where the number one challenges her
        LadderServer.play("nina", "Zoe Wolfe");
        // Issued for this game's id, so the pager keeps the challenge.
        LadderServer.challenge("Alice Adams", "nina", Game.getInstance().getGameId(), "Ready for a rematch?");
        ApiServer.page("nina", "Welcome to the ladder");
        LoginActivity login = logIn("nina", "jade42");
        nextStarted(login, MainHallActivity.class);
        PagerActivity pager = Robolectric.buildActivity(PagerActivity.class, nextStarted(login, PagerActivity.class)).setup().get();
        ListView list = pager.findViewById(R.id.listView);
        assertTrue(shows(list, "Welcome to the ladder"));
        // The row text is built from the same resources, with the game's name and the issuer, so
        // the match does not depend on the wording.
        String challenge = pager.getString(R.string.pager_challenge_recieved, pager.getString(R.string.game_name), "Alice Adams");
        View row = withText(list, challenge);
        list.performItemClick(row, list.getPositionForView(row), 0);
        LadderChallengeChatActivity chat = Robolectric.buildActivity(LadderChallengeChatActivity.class,
                nextStarted(pager, LadderChallengeChatActivity.class)).setup().get();
        // The talk's messages load after the screen opens, so the test waits for them.
        waitFor(() -> shows(chat.findViewById(R.id.messageRecycler), "Ready for a rematch?"));

        // the next login pages the challenge, still open, but not the message again
        StandInSession.signOut();
        LoginActivity again = logIn("nina", "jade42");
        // the hall comes first (the game server's connection may return to it too)
        Intent paged = next(again);
        while (!paged.getComponent().getClassName().equals(PagerActivity.class.getName())) paged = next(again);
        pager = Robolectric.buildActivity(PagerActivity.class, paged).setup().get();
        assertTrue(shows(pager.findViewById(R.id.listView), challenge));
        // The message was paged at the first login, so it is not shown again.
        assertFalse(shows(pager.findViewById(R.id.listView), "Welcome to the ladder"));
    }
}
