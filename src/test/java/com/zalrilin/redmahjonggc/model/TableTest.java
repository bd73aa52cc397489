/*
 * Checks how a hall table built by AbstractModelFactory reads its game type, both for its player
 * count and for its short and long match strings. table() fixes tid 4, minimum points 8, maximum
 * 500, useFlowers false, 3 players and 1 flower for every type, and varies only type, rounds and
 * bots. Each expected string therefore shows which of those settings a type prints. Expected
 * strings are built from the app's own resources rather than literal text.
 */
package com.zalrilin.redmahjonggc.model;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.syvavex.base.model.AbstractModelFactory;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.TableOptions;
import com.zalrilin.redmahjonggc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A hall table's seats and descriptions follow its game type. */
@RunWith(RobolectricTestRunner.class)
public class TableTest {
    /**
     * Application context from Robolectric, used to read the expected resource strings.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private static BaseTable table(String gameType, int rounds, boolean bots) {
        MahjongTableOptions opt = new MahjongTableOptions(new TableOptions.Builder().create());
        opt.gameTableOptions.setGameType(gameType);
        opt.gameTableOptions.setRoundsNumber((byte) rounds);
        opt.gameTableOptions.setAllowBots(bots);
        opt.gameTableOptions.setUseFlowers(false);
        opt.gameTableOptions.setPlayersNumber((byte) 3);
        opt.gameTableOptions.setFlowers((byte) 1);
        opt.minPoints = 8;
        opt.maxPoints = 500;
        return AbstractModelFactory.getInstance().createTable(0, 4, opt);
    }

    @Test
    public void onlyRedMahjongTakesThePlayerCountFromTheOptions() {
        // The options carry 3 players for every type, yet Hong Kong and riichi still report 4.
        assertEquals(4, table("hong_kong_mahjong", 1, true).getGamePlayers());
        assertEquals(4, table("riichi_mahjong", 1, true).getGamePlayers());
        assertEquals(3, table("red_mahjong", 1, true).getGamePlayers());
    }

    @Test
    public void shortDescriptionShowsThePartsOfItsGameType() {
        // The seconds use 30, the builder's time per move, since no table sets its own.
        String seconds = context.getString(R.string.table_options_time_per_move_short, 30);
        String min = context.getString(R.string.table_options_minimum_points_unit);
        // Hong Kong with rounds 0 and no bots prints the type, the seconds, the minimum as unit
        // plus 8, the one-deal rounds text and the no-bots flag; maximum points are not shown.
        assertEquals(context.getString(R.string.game_type_short_hongkong) + " " + seconds + " " + min + "8 "
                        + context.getString(R.string.table_options_rounds_1deal_short) + " "
                        + context.getString(R.string.table_options_flag_no_bots),
                table("hong_kong_mahjong", 0, false).getMatchString());
        // Riichi with 2 rounds and bots prints the rounds as the number plus unit, then a trailing
        // space, with no minimum points and no bots flag.
        assertEquals(context.getString(R.string.game_type_short_riichi) + " " + seconds + " 2"
                        + context.getString(R.string.table_options_rounds_unit_short) + " ",
                table("riichi_mahjong", 2, true).getMatchString());
        // Red prints minimum 8 and maximum 500 followed by a trailing space, and no rounds
        // although 2 are set.
        assertEquals(context.getString(R.string.game_type_short_red) + " " + seconds + " " + min + "8 500 ",
                table("red_mahjong", 2, true).getMatchString());
    }

    @Test
    public void longDescriptionListsTheRulesWithoutATrailingSeparator() {
        // The red long form gives the type, player count 3, minimum 8, game until 500, then the
        // red flowers and seasons text; "; " separates parts and does not follow the last.
        assertEquals(context.getString(R.string.game_type_red) + "; "
                        + context.getString(R.string.table_options_players_count, 3) + "; "
                        + context.getString(R.string.table_options_minimum_points_title) + " 8; "
                        + context.getString(R.string.table_options_game_until_text, 500) + "; "
                        + context.getString(R.string.table_options_red_flowers_seasons),
                table("red_mahjong", 0, true).getMatchStringLong());
        // The Hong Kong long form has no player count or maximum; rounds 0 gives the one-deal
        // text, and useFlowers false gives the no-flowers text as the last part.
        assertEquals(context.getString(R.string.game_type_hongkong) + "; "
                        + context.getString(R.string.table_options_minimum_points_title) + " 8; "
                        + context.getString(R.string.table_options_rounds_1deal_long) + "; "
                        + context.getString(R.string.table_options_flag_no_bots_long) + "; "
                        + context.getString(R.string.table_options_no_flowers),
                table("hong_kong_mahjong", 0, false).getMatchStringLong());
    }
}
