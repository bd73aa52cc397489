/*
 * Table model that reads its options as MahjongTableOptions and turns them into a seat count and
 * into short and long localized summaries of the table settings. The constructor and both summary
 * methods parse the game type by upper-casing the stored string and matching it to
 * Mahjong.GameType. Strings come from the application singleton, because the table holds no
 * Context. It also passes chat lines on to mahjong-specific listeners and flags the table as
 * phantom when any seat holds a phantom bot.
 */
package com.zalrilin.redmahjonggc.model;

import com.zalrilin.redmahjonggc.Mahjong;
import com.zalrilin.redmahjonggc.R;
import com.zalrilin.redmahjonggc.game.OnGameMahjongTableChangedListener;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.ChatLineModel;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TableOptions;

import java.util.Locale;

public class Table extends BaseTable {

    /**
     * Fixed seat count for Hong Kong and Riichi, whatever the options say.
     */
    private static final int MAHJONG_DEFAULT_PLAYERS_NUMBER = 4;

    public Table(int tableId, int matchId, TableOptions opt) {
        super(tableId, matchId, opt);

        // Throws ClassCastException unless the options are MahjongTableOptions; the valueOf below
        // throws if the game-type string names no GameType constant.
        MahjongTableOptions mahjongOptions = (MahjongTableOptions) opt;
        Mahjong.GameType gameType = Mahjong.GameType.valueOf(mahjongOptions.gameTableOptions.getGameType().toUpperCase(Locale.US));
        if (gameType == Mahjong.GameType.HONG_KONG_MAHJONG
                || gameType == Mahjong.GameType.RIICHI_MAHJONG) {
            setGamePlayers(MAHJONG_DEFAULT_PLAYERS_NUMBER);
        } else {
            // Only Red Mahjong takes its seat count from the options.
            setGamePlayers(mahjongOptions.gameTableOptions.getPlayersNumber());
        }
    }

    private String getString(int resId) {
        return BaseApplication.getInstance().getString(resId);
    }

    private String getString(int resId, Object... formatArgs) {
        return BaseApplication.getInstance().getString(resId, formatArgs);
    }

    private String getQuantityString(int id, int quantity, Object... formatArgs) {
        return BaseApplication.getInstance().getResources().getQuantityString(id, quantity, formatArgs);
    }

    @Override
    public String getMatchString() {
        // Builds space-separated parts: the game type, time per move, minimum points (except
        // Riichi), then Red's maximum points or the rounds for other types, then flags joined with
        // no separator.
        StringBuilder sb = new StringBuilder();
        MahjongTableOptions opt = (MahjongTableOptions) this.opt;

        Mahjong.GameType gameType = Mahjong.GameType.valueOf(opt.gameTableOptions.getGameType().toUpperCase(Locale.US));
        switch (gameType) {
            case HONG_KONG_MAHJONG:
                sb.append(getString(R.string.game_type_short_hongkong));
                break;
            case RIICHI_MAHJONG:
                sb.append(getString(R.string.game_type_short_riichi));
                break;
            case RED_MAHJONG:
                sb.append(getString(R.string.game_type_short_red));
                break;

        }
        sb.append(" ");
        sb.append(getString(R.string.table_options_time_per_move_short, opt.timePerMove));

        sb.append(" ");
        if (gameType != Mahjong.GameType.RIICHI_MAHJONG) {
            sb.append(getString(R.string.table_options_minimum_points_unit)).append(opt.minPoints).append(" ");
        }

        if (gameType == Mahjong.GameType.RED_MAHJONG) {
            sb.append(opt.maxPoints);
        } else {
            // A rounds value of 0 means a single deal, so a label is shown instead of a number.
            if (opt.gameTableOptions.getRoundsNumber() == 0) {
                sb.append(getString(R.string.table_options_rounds_1deal_short));
            } else {
                sb.append(opt.gameTableOptions.getRoundsNumber()).append(getString(R.string.table_options_rounds_unit_short));
            }
        }

        // This space is always added, so the result ends with a space when no flag applies.
        sb.append(" ");
        if (!opt.gameTableOptions.isAllowBots()) {
            sb.append(getString(R.string.table_options_flag_no_bots));
        }
        if (opt.inviteOnly) {
            sb.append(getString(R.string.table_options_flag_invite_only));
        }
        if (!opt.ratingGame) {
            sb.append(getString(R.string.table_options_flag_non_rated));
        }
        return sb.toString();
    }

    @Override
    public String getMatchStringLong() {
        // Same content as the short form but with long labels and "; " between parts; Red also
        // lists the player count, and flower settings are added.
        StringBuilder sb = new StringBuilder();
        MahjongTableOptions opt = (MahjongTableOptions) this.opt;

        Mahjong.GameType gameType = Mahjong.GameType.valueOf(opt.gameTableOptions.getGameType().toUpperCase(Locale.US));
        switch (gameType) {
            case HONG_KONG_MAHJONG:
                sb.append(getString(R.string.game_type_hongkong));
                break;
            case RIICHI_MAHJONG:
                sb.append(getString(R.string.game_type_riichi));
                break;
            case RED_MAHJONG:
                sb.append(getString(R.string.game_type_red));
                break;
        }
        sb.append("; ");

        if (gameType == Mahjong.GameType.RED_MAHJONG) {
            sb.append(getString(R.string.table_options_players_count, ((MahjongTableOptions) this.opt).getPlayersNumber()));
            sb.append("; ");
        }

        if (gameType != Mahjong.GameType.RIICHI_MAHJONG) {
            sb.append(getString(R.string.table_options_minimum_points_title)).append(" ").append(opt.minPoints).append("; ");
        }

        if (gameType == Mahjong.GameType.RED_MAHJONG) {
            sb.append(getString(R.string.table_options_game_until_text, this.opt.maxPoints));
        } else {
            if (opt.gameTableOptions.getRoundsNumber() == 0) {
                sb.append(getString(R.string.table_options_rounds_1deal_long));
            } else {
                // The plural form is chosen by the rounds count, and the count is also passed as
                // the format argument.
                sb.append(getQuantityString(R.plurals.create_table_rounds_plural, opt.gameTableOptions.getRoundsNumber(), opt.gameTableOptions.getRoundsNumber()));
            }
        }

        sb.append("; ");
        if (!opt.gameTableOptions.isAllowBots()) {
            sb.append(getString(R.string.table_options_flag_no_bots_long)).append("; ");
        }

        switch (gameType) {
            case HONG_KONG_MAHJONG:
                // Hong Kong mentions flowers only when they are off.
                if (!opt.gameTableOptions.isUseFlowers()) {
                    sb.append(getString(R.string.table_options_no_flowers)).append("; ");
                }
                break;
            case RED_MAHJONG:
                // Flower values 0, 1 and 2 each pick a label; any other value adds nothing, and
                // Riichi adds nothing in this switch.
                byte flowerJokers = opt.gameTableOptions.getFlowers();
                switch (flowerJokers) {
                    case 0:
                        sb.append(getString(R.string.table_options_red_no_flowers_no_jokers)).append("; ");
                        break;
                    case 1:
                        sb.append(getString(R.string.table_options_red_flowers_seasons)).append("; ");
                        break;
                    case 2:
                        sb.append(getString(R.string.table_options_red_flowers_jokers)).append("; ");
                        break;
                }
                break;
        }

        if (opt.inviteOnly) {
            sb.append(getString(R.string.table_options_flag_invite_only_long)).append("; ");
        }
        if (!opt.ratingGame) {
            sb.append(getString(R.string.table_options_flag_non_rated_long)).append("; ");
        }
        // Every part ends with "; ", and the one after the points or rounds part is always added,
        // so cutting two characters removes the final separator, e.g. "...; Non-rated; " becomes
        // "...; Non-rated".
        sb.setLength(sb.length() - 2);
        return sb.toString();
    }

    @Override
    public void chatLineRecieved(ChatLineModel chatLine) {
        super.chatLineRecieved(chatLine);
        // After the base handling, only listeners that implement OnGameMahjongTableChangedListener
        // receive the chat line.
        for (BaseTable.OnTableChangedListener l : listeners) {
            if (l instanceof OnGameMahjongTableChangedListener) {
                ((OnGameMahjongTableChangedListener) l).onChatMessageReceived(chatLine);
            }
        }
    }

    @Override
    public boolean isPhantomTable() {
        // Empty seats are null and get skipped; returns true at the first phantom bot.
        for (Player player : getPlayers()) {
            if (player != null && player.isPhantomBot()) {
                return true;
            }
        }
        return false;
    }

}
