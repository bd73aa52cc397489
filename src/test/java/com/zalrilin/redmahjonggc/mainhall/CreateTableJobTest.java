package com.zalrilin.redmahjonggc.mainhall;

import static com.syvavex.base.StandInSession.nextStarted;
import static com.syvavex.base.StandInSession.waitFor;
import static com.syvavex.base.StandInSession.withText;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;
import com.syvavex.base.StandInSession;
import com.syvavex.base.StandInTestRunner;
import com.syvavex.base.mainhall.MainHallActivity;
import com.zalrilin.redmahjonggc.game.GameActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * Creating a table: main hall menu, the create-table screen, back to the hall, which sends it; the creator is seated.
 * Then changing its options from the game menu: the server keeps them and sends them to everyone; reopened, they show
 * the change.
 */
@RunWith(StandInTestRunner.class)
public class CreateTableJobTest {

    /**
     * Runs after every test, pass or fail, so the next test starts signed out.
     */
    @After
    public void signOut() {
        StandInSession.signOut();
    }

    @Test
    public void userCreatesATableThenMakesItInvitationOnly() throws Exception {
        MainHallActivity hall = StandInSession.signIn("dave", "dragon9");
        hall.findViewById(R.id.menuButton).performClick();
        withText(hall.getWindow().getDecorView(), "Create table").performClick();
        Intent request = nextStarted(hall, CreateTableActivity.class);
        CreateTableActivity create = Robolectric.buildActivity(CreateTableActivity.class, request).setup().get();
        withText(create.getWindow().getDecorView(), "Create").performClick();
        // Robolectric does not deliver activity results by itself. The create screen's result is
        // handed to the hall, which sends the table.
        shadowOf(hall).receiveResult(request, Activity.RESULT_OK, shadowOf(create).getResultIntent());
        // the server opens the table with dave in seat 0, and the client opens the game screen
        GameActivity game = Robolectric.buildActivity(GameActivity.class, nextStarted(hall, GameActivity.class))
                .setup().get();

        game.onMenuItemClick(GameActivity.MENU_OPTIONS);
        Intent edit = nextStarted(game, CreateTableActivity.class);
        CreateTableActivity options = Robolectric.buildActivity(CreateTableActivity.class, edit).setup().get();
        inviteOnly(options).performClick();
        withText(options.getWindow().getDecorView(), "Create").performClick();
        // The game screen gets the changed options the same way the hall did.
        shadowOf(game).receiveResult(edit, Activity.RESULT_OK, shadowOf(options).getResultIntent());

        // the server keeps the new options and sends them back; reopened, the options show them
        waitFor(() -> BaseApplication.getInstance().getConnectManager().getTcpClient().getDataProvider().getMyTable().getOpt().inviteOnly);
        game.onMenuItemClick(GameActivity.MENU_OPTIONS);
        CreateTableActivity again = Robolectric.buildActivity(CreateTableActivity.class,
                nextStarted(game, CreateTableActivity.class)).setup().get();
        // The reopened screen must show the server's new value.
        assertTrue(inviteOnly(again).isChecked());
    }

    /**
     * findViewById searches the view and its children, so the walk stops at the first ancestor
     * holding a checkbox. That must be the option's own row. If no ancestor has one, the walk ends
     * in an exception.
     */
    private static CompoundButton inviteOnly(CreateTableActivity options) {
        View view = withText(options.getWindow().getDecorView(), "By invitation only");
        while (view.findViewById(R.id.checkbox) == null) view = (View) view.getParent();
        return view.findViewById(R.id.checkbox);
    }
}
