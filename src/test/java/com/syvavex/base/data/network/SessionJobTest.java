package com.syvavex.base.data.network;

import static com.syvavex.base.StandInSession.shows;
import static com.syvavex.base.StandInSession.waitFor;
import static com.syvavex.base.StandInSession.withText;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;
import com.syvavex.base.SocketPlayer;
import com.syvavex.base.StandInSession;
import com.syvavex.base.StandInTestRunner;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.TableOptions;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.net.Socket;

import standin.server.ApiServer;

/**
 * The game server session: an error the server sends shows its dialog (the last seat went to another player first),
 * and a dropped socket makes the client connect and log in again by itself.
 */
@RunWith(StandInTestRunner.class)
public class SessionJobTest {

    @After
    public void signOut() {
        StandInSession.signOut();
    }

    @Test
    public void serverErrorShowsItsDialogAndADroppedSocketReconnects() throws Exception {
        ApiServer.start();
        // A default table whose remaining seats the three socket players take.
        StandInSession.openTable("yuri", new TableOptions.Builder().create());
        SocketPlayer[] others = {new SocketPlayer("zoe"), new SocketPlayer("abe"), new SocketPlayer("bea")};
        MainHallActivity hall = StandInSession.signIn("cai", "plum66");
        ListView tables = hall.findViewById(R.id.listView);
        waitFor(() -> shows(tables, "yuri"));

        // the three others take the free seats; the hall has not yet read the news when cai asks to play
        for (SocketPlayer other : others) {
            // Join request for table 0 with mode 0.
            other.send(2, (short) 0, (byte) 0);
            // until the server seats it (TABLE_PLAYER: tid, seat, pid)
            while (other.last(5) == null || other.last(5).getShort(4) != other.pid) Thread.sleep(20);
        }
        // Rows before the first table are skipped.
        int row = 0;
        while (!(tables.getItemAtPosition(row) instanceof BaseTable)) row++;
        // Child views are numbered from the first visible row.
        tables.performItemClick(tables.getChildAt(row - tables.getFirstVisiblePosition()), row, 0);
        // The action dialog the table click opens.
        AlertDialog join = ShadowAlertDialog.getLatestAlertDialog();
        withText(join.getWindow().getDecorView(), hall.getString(R.string.main_hall_table_action_play)).performClick();
        // the server's error, titled Error, not the client's own refusal
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != join
                && shows(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), hall.getString(R.string.error))
                && shows(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), hall.getString(R.string.TABLE_FULL)));

        TCPClient client = BaseApplication.getInstance().getConnectManager().getTcpClient();
        // The player id before the drop, to tell a new login by its new id.
        int pid = client.getDataProvider().getCurrentPlayer().getPid();
        // The client's socket is private, so reflection closes it to simulate a dropped
        // connection.
        Field socket = TCPClient.class.getDeclaredField("socket");
        socket.setAccessible(true);
        ((Socket) socket.get(client)).close();
        // a new login gets a new player id from the server
        waitFor(() -> client.getDataProvider().getCurrentPlayer() != null && client.getDataProvider().getCurrentPlayer().getPid() != pid);
        // After the client logs in again by itself, the hall still shows the same user.
        assertEquals("cai", ((TextView) hall.findViewById(R.id.userNameLabel)).getText().toString());
    }
}
