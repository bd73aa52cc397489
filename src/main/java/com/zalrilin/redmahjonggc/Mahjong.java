package com.zalrilin.redmahjonggc;

import android.content.Context;

import com.zalrilin.redmahjonggc.dto.AutoPassOptionsDto;
import com.zalrilin.redmahjonggc.game.autopass.AutoPassAdapter;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.Game;

import java.util.List;

/**
 * The mahjong game: its server game id, and the game types, modes, score units, auto-pass options
 * and tile styles the game screens use.
 */
public class Mahjong extends Game {

    /**
     * Returned by getGameId as this game's server id.
     */
    public static final int GAME_ID = 9;

    @Override
    public int getGameId() {
        return GAME_ID;
    }

    @Override
    public String getAppIdentifier() {
        // The same name the app gives the configuration server: its package name.
        return BaseApplication.getInstance().getPackageName();
    }

    /**
     * The lower-case name is the game_type value of the server and the engine
     * ("hong_kong_mahjong"...); val identifies the type inside the app only (bundles, selectors).
     */
    public enum GameType {
        HONG_KONG_MAHJONG(0, R.string.game_type_hongkong),
        RIICHI_MAHJONG(1, R.string.game_type_riichi),
        RED_MAHJONG(2, R.string.game_type_red);

        /**
         * val is separate from the ordinal, so fromVal keeps working if the constants are
         * reordered, as long as the vals stay unchanged.
         */
        public final int val;
        public final int titleRes;

        GameType(int val, int titleRes) {
            this.val = val;
            this.titleRes = titleRes;
        }

        /**
         * Returns null when no type has the given val.
         */
        public static GameType fromVal(int val) {
            for (GameType type : values()) {
                if (type.val == val) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * Whether the user plays at the table or only watches it.
     */
    public enum GameMode {
        WATCHER,
        GAME
    }

    /**
     * Score units of the engine's results, named by the upper-cased "type" of a combination or
     * total; titleRes is a plurals resource taking the count.
     */
    public enum GamePoints {
        /**
         * Constant names must match the engine's upper-cased "type" values; renaming one breaks
         * that match.
         */
        HAN(R.plurals.game_points_han),
        FU(R.plurals.game_points_fu),
        FAN(R.plurals.game_points_fan),
        POINTS(R.plurals.game_points_points);

        public final int titleRes;

        GamePoints(int titleRes) {
            this.titleRes = titleRes;
        }
    }

    /**
     * Moves the engine makes for the user by itself, one per flag of AutoPassOptionsDto. Riichi
     * tables name chows and pungs "chi" and "pon".
     */
    public enum AutoPass {
        /**
         * Each option holds four labels: the dialog and the button text, each plain and for
         * riichi. Options whose riichi wording is the same repeat the resource.
         */
        SKIP_ALL(R.string.autopass_skip_all, R.string.autopass_skip_all,
                R.string.autopass_button_skip_all, R.string.autopass_button_skip_all),
        SKIP_CHOWS(R.string.autopass_skip_chows, R.string.autopass_skip_chows_riichi,
                R.string.autopass_button_skip_chows, R.string.autopass_button_skip_chows_riichi),
        SKIP_PONG(R.string.autopass_skip_pong, R.string.autopass_skip_pong_riichi,
                R.string.autopass_button_skip_pong, R.string.autopass_button_skip_pong_riichi),
        SKIP_JOKERS(R.string.autopass_skip_jokers, R.string.autopass_skip_jokers,
                R.string.autopass_button_skip_jokers, R.string.autopass_button_skip_jokers),
        WIN(R.string.autopass_win, R.string.autopass_win,
                R.string.autopass_button_win, R.string.autopass_button_win),
        DISCARD(R.string.autopass_discard, R.string.autopass_discard,
                R.string.autopass_button_discard, R.string.autopass_button_discard);

        private final int titleRes;
        private final int riichiTitleRes;
        private final int buttonTitleRes;
        private final int riichiButtonTitleRes;

        AutoPass(int titleRes, int riichiTitleRes, int buttonTitleRes, int riichiButtonTitleRes) {
            this.titleRes = titleRes;
            this.riichiTitleRes = riichiTitleRes;
            this.buttonTitleRes = buttonTitleRes;
            this.riichiButtonTitleRes = riichiButtonTitleRes;
        }

        /**
         * The label of the option in the auto-pass dialog.
         */
        public String getTitle(Context context, GameType gameType) {
            // Only riichi tables get the riichi label; any other type, including null, gets the
            // plain one.
            return context.getString(gameType == GameType.RIICHI_MAHJONG ? riichiTitleRes : titleRes);
        }

        /**
         * The label of the auto-pass button when this is the only option checked.
         */
        public String getButtonTitle(Context context, GameType gameType) {
            return context.getString(gameType == GameType.RIICHI_MAHJONG ? riichiButtonTitleRes : buttonTitleRes);
        }

        /**
         * Sets the flag of every checked option; unchecked options leave theirs false.
         */
        public static AutoPassOptionsDto convert(List<AutoPassAdapter.CheckableAutopass> checkedItems) {
            AutoPassOptionsDto options = new AutoPassOptionsDto();
            for (AutoPassAdapter.CheckableAutopass item : checkedItems) {
                // Unchecked items and items without an option are skipped; a duplicate just sets
                // the same flag again.
                if (!item.isChecked() || item.getAutoPass() == null) {
                    continue;
                }
                // There is no default case, so a new constant sets no flag until it gets a case
                // here.
                switch (item.getAutoPass()) {
                    case SKIP_ALL:
                        options.skipAll = true;
                        break;
                    case SKIP_CHOWS:
                        options.skipChows = true;
                        break;
                    case SKIP_PONG:
                        options.skipPong = true;
                        break;
                    case SKIP_JOKERS:
                        options.skipJokers = true;
                        break;
                    case WIN:
                        options.win = true;
                        break;
                    case DISCARD:
                        options.discard = true;
                        break;
                }
            }
            return options;
        }
    }

    /**
     * Tile sets; val is stored under the "tile_set" preference, sent to the engine as the set
     * name, and upper-cased names the matching HandView.TileStyle.
     */
    public enum TileStyle {
        /**
         * The vals are stored and sent to the engine, so changing one breaks saved preferences.
         * Upper-cased, "classic_hint" names CLASSIC_HINT.
         */
        MODERN("modern"),
        CLASSIC("classic"),
        CLASSIC_HINT("classic_hint");

        public final String val;

        TileStyle(String val) {
            this.val = val;
        }
    }
}
