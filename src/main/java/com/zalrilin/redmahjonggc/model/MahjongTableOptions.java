/*
 * Extends the base table options with game-specific settings that travel as one JSON string after
 * the base fields. Reading takes that JSON only when bytes remain, so a stream without it keeps a
 * fresh GameTableOptions. Writing first clears the fields that don't apply to the game type, then
 * serializes with Gson. Tile and player counts are derived from the settings, with defaults when
 * fields are null.
 */
package com.zalrilin.redmahjonggc.model;

import android.text.TextUtils;

import com.zalrilin.redmahjonggc.Mahjong;
import com.zalrilin.redmahjonggc.mainhall.GameTableOptions;
import com.syvavex.base.model.TableOptions;
import com.google.gson.Gson;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Locale;

public class MahjongTableOptions extends TableOptions {

    public static final int PLAYERS_NUMBER_DEFAULT = 4;
    public static final int TILES_COUNT_EXTENDED = 144;
    public static final int TILES_COUNT_DEFAULT = 136;

    public GameTableOptions gameTableOptions = new GameTableOptions();

    public MahjongTableOptions(TableOptions opt) {
        super(opt);
        if (opt instanceof MahjongTableOptions) {
            MahjongTableOptions mahjongTableOptions = (MahjongTableOptions) opt;
            // Copies the reference, not the object, so both options objects share one
            // GameTableOptions, and later changes, including the clearing in writeToStream, show
            // in both.
            this.gameTableOptions = mahjongTableOptions.gameTableOptions;
        }
    }

    public MahjongTableOptions(DataInputStream stream) throws IOException {
        super(stream);
        // The JSON tail is optional; with no bytes left, the default GameTableOptions is kept.
        if (stream.available() > 0) {
            String json = stream.readUTF();
            gameTableOptions = (new Gson()).fromJson(json, GameTableOptions.class);
        }
    }

    @Override
    public void writeToStream(DataOutputStream stream) throws IOException {
        super.writeToStream(stream);
        // Mutates the live settings before writing. Hong Kong drops player count and flowers,
        // Riichi also drops useFlowers, and Red keeps player count and flowers but drops
        // useFlowers. Cleared fields then read as defaults, e.g. getPlayersNumber returns 4.
        if (gameTableOptions.getGameType().equals(Mahjong.GameType.HONG_KONG_MAHJONG.name().toLowerCase(Locale.US))) {
            gameTableOptions.setPlayersNumber(null);
            gameTableOptions.setFlowers(null);
        } else if (gameTableOptions.getGameType().equals(Mahjong.GameType.RIICHI_MAHJONG.name().toLowerCase(Locale.US))) {
            gameTableOptions.setPlayersNumber(null);
            gameTableOptions.setFlowers(null);
            gameTableOptions.setUseFlowers(null);
        } else if (gameTableOptions.getGameType().equals(Mahjong.GameType.RED_MAHJONG.name().toLowerCase(Locale.US))) {
            gameTableOptions.setUseFlowers(null);
        }
        String json = (new Gson()).toJson(gameTableOptions);
        // The reader's available() check is what allows this write to be skipped.
        if (!TextUtils.isEmpty(json)) {
            stream.writeUTF(json);
        }
    }

    /**
     * Returns 144 when flowers are enabled or the flower setting is above 0, otherwise 136. A null
     * field counts as off, e.g. useFlowers null with flowers 0 gives 136.
     */
    public int getGameTilesCount() {
        if ((gameTableOptions.isUseFlowers() != null && gameTableOptions.isUseFlowers())
                || (gameTableOptions.getFlowers() != null && gameTableOptions.getFlowers() > 0)) {
            return TILES_COUNT_EXTENDED;
        }
        return TILES_COUNT_DEFAULT;
    }

    public int getPlayersNumber() {
        if (gameTableOptions.getPlayersNumber() != null) {
            return gameTableOptions.getPlayersNumber();
        }
        return PLAYERS_NUMBER_DEFAULT;
    }

}
