package com.syvavex.base.ladder;

import static com.syvavex.base.StandInSession.nextStarted;
import static com.syvavex.base.StandInSession.shows;
import static com.syvavex.base.StandInSession.waitFor;
import static com.syvavex.base.StandInSession.withText;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syvavex.base.R;
import com.syvavex.base.ladder.presentation.activities.calc.LadderCalcActivity;
import com.syvavex.base.ladder.presentation.activities.main.LadderHallActivity;
import com.syvavex.base.ladder.presentation.activities.standings.LadderStandingsActivity;
import com.syvavex.base.mainhall.MainHallActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Steps the ladder job tests share: the ladder hall from the main hall menu, a screen from a menu, a list of the
 * standings, a rating calculation.
 */
final class LadderSteps {

    private LadderSteps() {
    }

    static LadderHallActivity openHall(MainHallActivity main) throws Exception {
        return hallScreen(main).get();
    }

    /** The ladder hall from the main hall menu, under the controller that can close it. */
    static ActivityController<LadderHallActivity> hallScreen(MainHallActivity main) throws Exception {
        tapMenuItem(main, main.getString(R.string.MB_LADDER));
        return screen(main, LadderHallActivity.class);
    }

    /** Taps the screen's menu button, then the item of the given text; returns the screen it starts. */
    static <T extends Activity> T open(Activity from, String item, Class<T> screen) throws Exception {
        tapMenuItem(from, item);
        return started(from, screen);
    }

    private static void tapMenuItem(Activity from, String item) {
        from.findViewById(R.id.menuButton).performClick();
        withText(from.getWindow().getDecorView(), item).performClick();
    }

    /** The next screen started from the given one, created and shown. */
    static <T extends Activity> T started(Activity from, Class<T> screen) throws Exception {
        return screen(from, screen).get();
    }

    /** The next screen started from the given one, created and shown, under its controller. */
    private static <T extends Activity> ActivityController<T> screen(Activity from, Class<T> screen) throws Exception {
        return Robolectric.buildActivity(screen, nextStarted(from, screen)).setup();
    }

    /** Opens the standings and there the list of that place in their type menu; returns it, once it shows the given header. */
    static RecyclerView standings(LadderHallActivity hall, int type, String header) throws Exception {
        LadderStandingsActivity standings = open(hall, hall.getString(R.string.STANDINGS_ITEM), LadderStandingsActivity.class);
        RecyclerView list = standings.findViewById(R.id.standingsRecycleView);
        waitFor(() -> shows(list, "Alice Adams"));
        standings.findViewById(R.id.typeStandingButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(type);
        waitFor(() -> shows(list, header) && list.findViewHolderForAdapterPosition(1) != null);
        return list;
    }

    /** The ratings after a win and after a loss against the given rating, as the calculator shows them. */
    static String calculate(LadderCalcActivity calc, String theirs) {
        ((EditText) calc.findViewById(R.id.theirRating)).setText(theirs);
        calc.findViewById(R.id.makeCalcBtn).performClick();
        String win = ((TextView) calc.findViewById(R.id.winResult)).getText().toString();
        String lose = ((TextView) calc.findViewById(R.id.loseResult)).getText().toString();
        return win.substring(win.indexOf(": ") + 2) + " / " + lose.substring(lose.indexOf(": ") + 2);
    }
}
