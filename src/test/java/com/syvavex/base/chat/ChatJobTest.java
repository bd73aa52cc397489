/*
 * Signs in, opens the chat screen by tapping the main hall's mini-chat, sends a line, and waits
 * until that line appears in the chat's message list. The mini-chat is opened with a raw down and
 * up touch pair rather than performClick. The chat activity is built by hand from the intent the
 * hall started.
 */
package com.syvavex.base.chat;

import static com.syvavex.base.StandInSession.nextStarted;
import static com.syvavex.base.StandInSession.shows;
import static com.syvavex.base.StandInSession.waitFor;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.syvavex.base.R;
import com.syvavex.base.StandInSession;
import com.syvavex.base.StandInTestRunner;
import com.syvavex.base.mainhall.MainHallActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** Lobby chat: from the main hall's mini-chat to the chat screen, where a sent line comes back from the server. */
@RunWith(StandInTestRunner.class)
public class ChatJobTest {

    @After
    public void signOut() {
        StandInSession.signOut();
    }

    @Test
    public void userSendsALobbyMessageAndSeesItInTheChat() throws Exception {
        MainHallActivity hall = StandInSession.signIn("carol", "bamboo7");
        View miniChat = hall.findViewById(R.id.miniChatView);
        // The same uptime serves as both down time and event time for both events; (5, 5) lies
        // inside the view.
        long now = SystemClock.uptimeMillis();
        miniChat.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        miniChat.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));

        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, nextStarted(hall, ChatActivity.class))
                .setup().get();
        ((EditText) chat.findViewById(R.id.messageText)).setText("east wind round");
        chat.findViewById(R.id.sendMessageButton).performClick();

        View lines = chat.findViewById(R.id.messageListView);
        // Polled, because the line appears in the list only after it comes back from the server.
        waitFor(() -> shows(lines, "east wind round"));
    }
}
