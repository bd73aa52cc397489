/*
 * Plays a ladder challenge end to end against the ApiServer: a registered player with one game
 * opens the ladder hall, picks the top row, and challenges from that player's info screen. The
 * form gets a meeting time 36 hours ahead through the date and then the time dialog, plus a note,
 * and is sent. The challenge list must then show the match, and its chat the note and replies.
 * Each screen comes from the one before it through LadderSteps.started, and StandInSession.signOut
 * after the test ends the session.
 */
package com.syvavex.base.ladder;

import static com.syvavex.base.StandInSession.shows;
import static com.syvavex.base.StandInSession.signIn;
import static com.syvavex.base.StandInSession.waitFor;
import static com.syvavex.base.StandInSession.withText;
import static com.syvavex.base.ladder.LadderSteps.openHall;
import static com.syvavex.base.ladder.LadderSteps.started;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.syvavex.base.R;
import com.syvavex.base.StandInSession;
import com.syvavex.base.StandInTestRunner;
import com.syvavex.base.ladder.presentation.activities.challengeChat.LadderChallengeChatActivity;
import com.syvavex.base.ladder.presentation.activities.challengeCreate.LadderChallengeCreateActivity;
import com.syvavex.base.ladder.presentation.activities.challengeList.LadderChallengeListActivity;
import com.syvavex.base.ladder.presentation.activities.main.LadderHallActivity;
import com.syvavex.base.ladder.presentation.activities.playerInfo.LadderPlayerInfoActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

import standin.server.ApiServer;
import standin.server.LadderServer;

/** A ladder player challenges the number one from the hall: the challenge is listed, its note and a reply show in its chat. */
@RunWith(StandInTestRunner.class)
public class LadderChallengeJobTest {

    @After
    public void signOut() {
        // Runs after each test, even a failed one, so the next test does not start signed in.
        StandInSession.signOut();
    }

    @Test
    public void challengeTheNumberOneAndTalk() throws Exception {
        // The server must be running before the account is registered and the game below is
        // played.
        ApiServer.start();
        ApiServer.register("mona", "bamboo5");
        // one game puts her on the ladder
        LadderServer.play("mona", "Zoe Wolfe");
        // openHall taps the ladder item of the main hall menu and sets up the hall that the tap
        // started.
        LadderHallActivity hall = openHall(signIn("mona", "bamboo5"));
        View table = hall.findViewById(R.id.ladderRecycleView);
        waitFor(() -> shows(table, "Alice Adams"));
        // Alice Adams heads the table, so this opens the player info of the number one.
        withText(table, "Alice Adams").performClick();

        // started builds the screen from the intent the hall last started and takes it through
        // setup.
        LadderPlayerInfoActivity info = started(hall, LadderPlayerInfoActivity.class);
        // the button opens the challenge form once the ladder has said she may challenge
        waitFor(() -> {
            info.findViewById(R.id.challengeButton).performClick();
            // peek leaves the intent in place, so started below can still read it; the tap sits
            // inside the condition, so each check of the condition taps again.
            return shadowOf(info).peekNextStartedActivity() != null;
        });
        LadderChallengeCreateActivity create = started(info, LadderChallengeCreateActivity.class);
        Calendar meet = Calendar.getInstance();
        // The meeting is 36 hours from now: at 10:00 on one day it is 22:00 on the next, so the
        // date may change as well as the time.
        meet.add(Calendar.HOUR_OF_DAY, 36);
        create.findViewById(R.id.chooseTimeButton).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH counts from 0, as updateDate also expects, so the value passes straight
        // through.
        date.updateDate(meet.get(Calendar.YEAR), meet.get(Calendar.MONTH), meet.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper's pending work so that the time dialog, which follows the date
        // choice, is the latest dialog when it is read.
        ShadowLooper.idleMainLooper();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(meet.get(Calendar.HOUR_OF_DAY), meet.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ((EditText) create.findViewById(R.id.noteET)).setText("Rematch please, 8pm");
        create.findViewById(R.id.challengeButton).performClick();
        // the button stays off while the challenge is being made, so a second tap makes no second one
        assertFalse(create.findViewById(R.id.challengeButton).isEnabled());

        // The challenge list is the screen the form starts once the challenge is made.
        LadderChallengeListActivity challenges = started(create, LadderChallengeListActivity.class);
        RecyclerView list = challenges.findViewById(R.id.content);
        waitFor(() -> shows(list, "Alice Adams vs. mona"));
        // Position 1 must be laid out here, because findViewHolderForAdapterPosition returns null
        // for a row that is not, and the click would then throw.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        LadderChallengeChatActivity chat = started(challenges, LadderChallengeChatActivity.class);
        RecyclerView talk = chat.findViewById(R.id.messageRecycler);
        waitFor(() -> shows(talk, "Rematch please, 8pm"));
        ((EditText) chat.findViewById(R.id.message_et)).setText("See you in the room");
        chat.findViewById(R.id.sendButton).performClick();
        waitFor(() -> shows(talk, "See you in the room"));
        // more notes in a row than the shared client keeps connections to one host: each one shows
        for (int i = 1; i <= 10; i++) {
            // A fresh variable on each pass, so the lambda below checks for this pass's text.
            String note = "Note " + i;
            ((EditText) chat.findViewById(R.id.message_et)).setText(note);
            chat.findViewById(R.id.sendButton).performClick();
            waitFor(() -> {
                // Scrolls to the last row so the newest message is laid out where shows can find
                // it.
                talk.scrollToPosition(talk.getAdapter().getItemCount() - 1);
                return shows(talk, note);
            });
        }
    }
}
