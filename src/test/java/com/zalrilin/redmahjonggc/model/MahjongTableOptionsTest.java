/*
 * Round-trips MahjongTableOptions through writeToStream and the DataInputStream constructor and
 * checks which fields come back. options() sets every game-specific setting whatever the type, so
 * each test shows which ones the chosen game type keeps and which come back null. Base fields the
 * tests never set, such as time per move and rating, come back with the builder's values.
 */
package com.zalrilin.redmahjonggc.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syvavex.base.model.TableOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** The TABLE / TABLE_OPT options block: base fields, then the game's JSON, as the hall and the create-table screen send it. */
@RunWith(RobolectricTestRunner.class)
public class MahjongTableOptionsTest {

    private static MahjongTableOptions options(String gameType) {
        MahjongTableOptions opt = new MahjongTableOptions(new TableOptions.Builder().create());
        opt.gameTableOptions.setGameType(gameType);
        // Every game setting is set regardless of type; the round trip decides what survives.
        opt.gameTableOptions.setRoundsNumber((byte) 2);
        opt.gameTableOptions.setUseFlowers(true);
        opt.gameTableOptions.setPlayersNumber((byte) 3);
        opt.gameTableOptions.setFlowers((byte) 2);
        return opt;
    }

    private static MahjongTableOptions roundTrip(MahjongTableOptions opt) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        opt.writeToStream(new DataOutputStream(bytes));
        // Reads back exactly the bytes just written; nothing else is in the stream.
        return new MahjongTableOptions(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    }

    @Test
    public void baseFieldsAndRedSettingsSurviveTheWire() throws IOException {
        MahjongTableOptions opt = options("red_mahjong");
        opt.cost = 4;
        opt.maxPoints = 500;
        opt.inviteOnly = true;
        opt.noWatchers = true;
        MahjongTableOptions back = roundTrip(opt);
        assertEquals(4, back.cost);
        // 30 and ratingGame true were never set here; they come from TableOptions.Builder and
        // survive the trip.
        assertEquals(30, back.timePerMove);
        assertEquals(500, back.maxPoints);
        assertTrue(back.inviteOnly && back.noWatchers && back.ratingGame);
        assertFalse(back.ladder);
        assertEquals("red_mahjong", back.gameTableOptions.getGameType());
        assertEquals(2, back.gameTableOptions.getRoundsNumber());
        // Red mahjong keeps the player count 3 and the 2 flowers but drops useFlowers, which reads
        // back null; its tile count is the extended one.
        assertEquals(3, back.getPlayersNumber());
        assertEquals(Byte.valueOf((byte) 2), back.gameTableOptions.getFlowers());
        assertNull(back.gameTableOptions.isUseFlowers());
        assertEquals(MahjongTableOptions.TILES_COUNT_EXTENDED, back.getGameTilesCount());
    }

    @Test
    public void settingsAGameTypeDoesNotUseAreLeftOut() throws IOException {
        MahjongTableOptions hongKong = roundTrip(options("hong_kong_mahjong"));
        // Hong Kong drops players and flowers but keeps useFlowers; getPlayersNumber then falls
        // back to the default rather than null, and the tile count is still extended.
        assertNull(hongKong.gameTableOptions.getPlayersNumber());
        assertNull(hongKong.gameTableOptions.getFlowers());
        assertEquals(Boolean.TRUE, hongKong.gameTableOptions.isUseFlowers());
        assertEquals(MahjongTableOptions.PLAYERS_NUMBER_DEFAULT, hongKong.getPlayersNumber());
        assertEquals(MahjongTableOptions.TILES_COUNT_EXTENDED, hongKong.getGameTilesCount());

        MahjongTableOptions riichi = roundTrip(options("riichi_mahjong"));
        // Riichi drops both flower settings and uses the default tile count.
        assertNull(riichi.gameTableOptions.isUseFlowers());
        assertNull(riichi.gameTableOptions.getFlowers());
        assertEquals(MahjongTableOptions.TILES_COUNT_DEFAULT, riichi.getGameTilesCount());
    }
}
