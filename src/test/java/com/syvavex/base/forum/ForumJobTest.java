/*
 * Runs the forum end to end: it starts the ApiServer, opens one thread for the current game, signs
 * in and reaches the topic list from the main hall menu. Robolectric only records the screens that
 * get started, so each next screen is built from the intent that nextStarted picks up from the
 * screen before it. Lists load asynchronously, so each check polls with waitFor. A posted reply or
 * topic stays hidden until ForumApi.approve(). A list only shows it after its activity is paused
 * and resumed, which makes it reload.
 */
package com.syvavex.base.forum;

import static com.syvavex.base.StandInSession.nextStarted;
import static com.syvavex.base.StandInSession.shows;
import static com.syvavex.base.StandInSession.signIn;
import static com.syvavex.base.StandInSession.waitFor;
import static com.syvavex.base.StandInSession.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.syvavex.base.Game;
import com.syvavex.base.R;
import com.syvavex.base.StandInSession;
import com.syvavex.base.StandInTestRunner;
import com.syvavex.base.forum.ui.ForumCreateActivity;
import com.syvavex.base.forum.ui.replyList.ReplyListActivity;
import com.syvavex.base.forum.ui.topicList.TopicListActivity;
import com.syvavex.base.mainhall.MainHallActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.server.ApiServer;
import standin.server.ForumApi;

/**
 * The forum: the game's topics from the hall menu, a topic's replies, a reply posted, held until a moderator approves it,
 * and a topic posted, after which the topic list is loaded afresh.
 */
@RunWith(StandInTestRunner.class)
public class ForumJobTest {

    @After
    public void signOut() {
        // Signing out after each test makes the next test's signIn begin from no session.
        StandInSession.signOut();
    }

    @Test
    public void topicsRepliesAndPostsHeldForApproval() throws Exception {
        ApiServer.start();
        // The thread is filed under the current game's id, so it is the topic this game's list
        // shows.
        ForumApi.openThread("mod", "House rules", "Ask about the rules here", Game.getInstance().getGameId());
        MainHallActivity hall = signIn("ned", "tiles7");
        hall.findViewById(R.id.menuButton).performClick();
        withText(hall.getWindow().getDecorView(), hall.getString(R.string.MB_FORUM)).performClick();
        ActivityController<TopicListActivity> topicsScreen = Robolectric.buildActivity(TopicListActivity.class,
                nextStarted(hall, TopicListActivity.class)).setup();
        TopicListActivity topics = topicsScreen.get();
        RecyclerView topicList = topics.findViewById(R.id.content);
        // Polls until the loaded topic and its reply count of zero are both on screen.
        waitFor(() -> shows(topicList, "House rules") && shows(topicList, "0 replies"));

        // Child 1 is the topic row; position 0 is the header, as the final item count of three
        // (header and two topics) shows.
        topicList.getChildAt(1).performClick();
        ActivityController<ReplyListActivity> repliesScreen = Robolectric.buildActivity(ReplyListActivity.class,
                nextStarted(topics, ReplyListActivity.class)).setup();
        ReplyListActivity replies = repliesScreen.get();
        RecyclerView replyList = replies.findViewById(R.id.content);
        View reply = replies.findViewById(R.id.createButton);
        // The reply button only counts as ready once it is visible and the thread has loaded.
        waitFor(() -> shows(replyList, "House rules") && reply.getVisibility() == View.VISIBLE);

        reply.performClick();
        ForumCreateActivity create = Robolectric.buildActivity(ForumCreateActivity.class,
                nextStarted(replies, ForumCreateActivity.class)).setup().get();
        ((EditText) create.findViewById(R.id.messageET)).setText("Does a kong draw from the dead wall?");
        // The title is still empty at this point, so this press only raises the warning dialog and
        // posts nothing.
        create.findViewById(R.id.createButton).performClick();
        // the title was left out
        assertTrue(dialogShows("Please, enter the title for you reply"));
        ((EditText) create.findViewById(R.id.titleET)).setText("Kong replacement");
        create.findViewById(R.id.createButton).performClick();
        // The pending-approval dialog appears only after the post has gone through.
        waitFor(() -> dialogShows(create.getString(R.string.post_pending_approval_moderator)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the dialog finishes the create screen; the test waits for that before going
        // back to the replies.
        waitFor(create::isFinishing);

        // back on the replies once a moderator has approved the reply
        ForumApi.approve();
        // Pausing and resuming makes the reply list reload, which brings in the reply the
        // moderator has just approved, with its author.
        repliesScreen.pause().resume();
        waitFor(() -> shows(replyList, "Kong replacement") && shows(replyList, "ned"));

        // a topic posted from the list; back on the list once approved: each topic once (header and two rows), with the
        // reply counted
        topics.findViewById(R.id.createButton).performClick();
        // Built from the intent started by the topic list's create button, so the post goes in as
        // a new topic and not a reply.
        ForumCreateActivity newTopic = Robolectric.buildActivity(ForumCreateActivity.class,
                nextStarted(topics, ForumCreateActivity.class)).setup().get();
        ((EditText) newTopic.findViewById(R.id.titleET)).setText("Sunday meetup");
        ((EditText) newTopic.findViewById(R.id.messageET)).setText("Who plays on Sunday?");
        newTopic.findViewById(R.id.createButton).performClick();
        waitFor(() -> dialogShows(newTopic.getString(R.string.post_pending_approval_moderator)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ForumApi.approve();
        // The topic list reloads on resume; after that the new topic shows and the first topic
        // reads one reply.
        topicsScreen.pause().resume();
        waitFor(() -> shows(topicList, "Sunday meetup") && shows(topicList, "1 replies"));
        // A header plus two topics gives 3; a reload that kept the old rows would give more.
        assertEquals(3, topicList.getAdapter().getItemCount());
    }

    /**
     * The latest dialog is null before any dialog has been shown, and a dismissed one can still
     * carry the same text, so both cases count as false.
     */
    private static boolean dialogShows(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && shows(dialog.getWindow().getDecorView(), text);
    }
}
