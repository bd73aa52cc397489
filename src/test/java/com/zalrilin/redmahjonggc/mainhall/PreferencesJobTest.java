/*
 * Walks the preferences screen reached from the hall menu and checks that settings outlast the
 * screen. open() builds a fresh MahjongPreferencesActivity from the same intent, so a second
 * instance reading a switch as on proves the value was kept beyond the first. styles() rebuilds
 * the tile style screen the same way, once to pick a style and once to read its radio button.
 */
package com.zalrilin.redmahjonggc.mainhall;

import static com.syvavex.base.StandInSession.nextStarted;
import static com.syvavex.base.StandInSession.withText;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.syvavex.base.R;
import com.syvavex.base.StandInSession;
import com.syvavex.base.StandInTestRunner;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.mainhall.setting.MadjongTileSettingPreferensActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Preferences from the main hall menu: a switch turned on is on again when the screen reopens; the tile style picked is kept. */
@RunWith(StandInTestRunner.class)
public class PreferencesJobTest {

    @After
    public void signOut() {
        StandInSession.signOut();
    }

    @Test
    public void switchesAndTileStyleAreKept() throws Exception {
        MainHallActivity hall = StandInSession.signIn("jun", "crane21");
        hall.findViewById(R.id.menuButton).performClick();
        withText(hall.getWindow().getDecorView(), hall.getString(R.string.menu_preferences)).performClick();
        Intent request = nextStarted(hall, MahjongPreferencesActivity.class);

        MahjongPreferencesActivity preferences = open(request);
        CompoundButton floatingChat = floatingChatSwitch(preferences);
        // Starting off matters: the later on state can then only come from the click.
        assertFalse(floatingChat.isChecked());
        floatingChat.performClick();
        // A new activity from the same request, not the first one, must show the switch on.
        assertTrue(floatingChatSwitch(open(request)).isChecked());

        // The first preferences instance is still the one whose tile set row starts the tile style
        // screen.
        preferences.findViewById(R.id.tileSet).performClick();
        Intent tiles = nextStarted(preferences, MadjongTileSettingPreferensActivity.class);
        // the first style is not the default one; picking it closes the list
        styles(tiles).getChildAt(0).performClick();
        // styles() builds a new screen, so a checked first row here shows the pick was stored, not
        // just drawn.
        assertTrue(((CompoundButton) styles(tiles).getChildAt(0).findViewById(R.id.radio_button)).isChecked());
    }

    private static MahjongPreferencesActivity open(Intent request) {
        MahjongPreferencesActivity preferences = Robolectric.buildActivity(MahjongPreferencesActivity.class, request)
                .setup().get();
        // Idling the main looper runs the work posted during setup before callers look up rows.
        shadowOf(Looper.getMainLooper()).idle();
        return preferences;
    }

    private static CompoundButton floatingChatSwitch(MahjongPreferencesActivity preferences) {
        View label = withText(preferences.findViewById(R.id.recyclerView), preferences.getString(R.string.preferences_floating_chat));
        // The switch is found as a sibling: the label's parent holds the checkbox.
        return ((View) label.getParent()).findViewById(R.id.checkbox);
    }

    /** Opens the tile style screen and its list of styles, one row per style. */
    private static ViewGroup styles(Intent tiles) {
        PreferenceActivity screen = Robolectric.buildActivity(MadjongTileSettingPreferensActivity.class, tiles).setup().get();
        // Clicking the first list row opens the dialog that holds the style rows, which
        // getLatestDialog then returns.
        screen.getListView().performItemClick(null, 0, 0);
        Dialog list = ShadowDialog.getLatestDialog();
        return list.findViewById(R.id.container_tile_style);
    }
}
