package com.zalrilin.redmahjonggc.mainhall;

import static com.syvavex.base.StandInSession.nextStarted;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.StandInSession;
import com.syvavex.base.StandInTestRunner;
import com.syvavex.base.mainhall.MainHallActivity;
import com.zalrilin.redmahjonggc.game.GameActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** Creating a table: main hall menu, the create-table screen, back to the hall, which sends it; the creator is seated. */
@RunWith(StandInTestRunner.class)
public class CreateTableJobTest {

    @After
    public void signOut() {
        StandInSession.signOut();
    }

    @Test
    public void userCreatesATableAndSitsAtIt() throws Exception {
        MainHallActivity hall = StandInSession.signIn("dave", "dragon9");
        hall.findViewById(R.id.menuButton).performClick();
        withText(hall.getWindow().getDecorView(), "Create table").performClick();

        Intent request = nextStarted(hall, CreateTableActivity.class);
        CreateTableActivity create = Robolectric.buildActivity(CreateTableActivity.class, request).setup().get();
        withText(create.getWindow().getDecorView(), "Create").performClick();
        shadowOf(hall).receiveResult(request, Activity.RESULT_OK, shadowOf(create).getResultIntent());

        // the server opens the table with dave in seat 0, and the client opens the game screen
        nextStarted(hall, GameActivity.class);
    }

    private static View withText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
