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
import com.syvavex.base.StandInSession;
import com.syvavex.base.StandInTestRunner;
import com.syvavex.base.httpserver.ApiWrapper;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.TableOptions;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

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
        StandInSession.openTable("yuri", new TableOptions.Builder().create());
        Socket[] others = {player("zoe"), player("abe"), player("bea")};
        MainHallActivity hall = StandInSession.signIn("cai", "plum66");
        ListView tables = hall.findViewById(R.id.listView);
        waitFor(() -> shows(tables, "yuri"));

        // the three others take the free seats; the hall has not yet read the news when cai asks to play
        for (Socket other : others) frame(other, 2, out -> { out.writeShort(0); out.writeByte(0); });
        others[0].setSoTimeout(10000);
        DataInputStream news = new DataInputStream(others[0].getInputStream());
        byte[] f;
        do {
            f = new byte[news.readUnsignedShort()];
            news.readFully(f);
        } while (f[1] != 5 || f[4] != 3); // until the last seat (3) is taken
        int row = 0;
        while (!(tables.getItemAtPosition(row) instanceof BaseTable)) row++;
        tables.performItemClick(tables.getChildAt(row - tables.getFirstVisiblePosition()), row, 0);
        AlertDialog join = ShadowAlertDialog.getLatestAlertDialog();
        withText(join.getWindow().getDecorView(), hall.getString(R.string.main_hall_table_action_play)).performClick();
        // the server's error, titled Error, not the client's own refusal
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != join
                && shows(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), hall.getString(R.string.error))
                && shows(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), hall.getString(R.string.TABLE_FULL)));

        TCPClient client = BaseApplication.getInstance().getConnectManager().getTcpClient();
        int pid = client.getDataProvider().getCurrentPlayer().getPid();
        Field socket = TCPClient.class.getDeclaredField("socket");
        socket.setAccessible(true);
        ((Socket) socket.get(client)).close();
        // a new login gets a new player id from the server
        waitFor(() -> client.getDataProvider().getCurrentPlayer() != null && client.getDataProvider().getCurrentPlayer().getPid() != pid);
        assertEquals("cai", ((TextView) hall.findViewById(R.id.userNameLabel)).getText().toString());
    }

    /** Another player's client, signed in through the API and the game server as the app does. */
    private static Socket player(String name) throws Exception {
        ApiServer.register(name, "secret");
        Map<String, String> credentials = new HashMap<>();
        credentials.put("usr", name);
        credentials.put("password", "secret");
        Map<String, String> reply = ApiWrapper.requestAction("login", credentials);
        Socket socket = new Socket(reply.get("host"), (int) Double.parseDouble(reply.get("port")));
        frame(socket, 127, out -> { out.writeByte(0); out.writeUTF(name); out.writeUTF(reply.get("session")); });
        return socket;
    }

    private interface Fields {
        void write(DataOutputStream out) throws IOException;
    }

    /** One frame to the game server: its length, version 0, the command and its fields. */
    private static void frame(Socket socket, int command, Fields fields) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream frame = new DataOutputStream(bytes);
        frame.writeByte(0);
        frame.writeByte(command);
        fields.write(frame);
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        out.writeShort(bytes.size());
        out.write(bytes.toByteArray());
        out.flush();
    }
}
