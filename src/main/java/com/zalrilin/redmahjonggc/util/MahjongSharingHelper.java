/*
 * Builds the text shared after a Mahjong game from the table's players and the game's per-seat
 * points. Every seated player other than the current one is collected into `winners`. Their names
 * are joined into one localized string, and each is listed with its points. The current player's
 * points are added, and the text is wrapped with a store link built from the app's package name.
 * `baseGameState` must be a `GameState`, because points are read through a cast to it.
 */
package com.zalrilin.redmahjonggc.util;

import android.text.TextUtils;

import com.zalrilin.redmahjonggc.R;
import com.zalrilin.redmahjonggc.game.GameState;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.base.model.Player;
import com.syvavex.base.utils.Sharing;
import com.syvavex.base.utils.SharingHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link SharingHelper} implementation for Mahjong game.
 */
public class MahjongSharingHelper extends SharingHelper {



    @Override
    public Sharing.SharingObject createSharingObject(Player currentPlayer,
                                             BaseGameState baseGameState) {
        StringBuilder builder = new StringBuilder();
        List<Player> players = baseGameState.getTable().getPlayersList();
        List<Player> winners = new ArrayList<>();

        for (int i = 0; i < players.size(); i++) {
            Player player = players.get(i);
            // A seat of -1 marks a player who is not at the table; anyone sharing the current
            // player's seat is left out too.
            if (player.getSeat(baseGameState.getTable()) != -1 && player.getSeat(baseGameState.getTable()) != currentPlayer.getSeat(baseGameState.getTable())) {
                winners.add(player);
            }
        }

        StringBuilder winnerNameBuilder = new StringBuilder();
        String separator = "";
        String winnersNames = "";

        for (int i = 0, winnersSize = winners.size(); i < winnersSize; i++) {
            Player winner = winners.get(i);

            // Every name but the last is appended with its separator, and the last is passed
            // separately to the `winners_name` format. For A, B, C the format gets "A, B" and "C".
            // With one player the first argument is empty, and with none `winnersNames` stays "".
            if (i < winners.size() - 1) {
                winnerNameBuilder.append(separator);
                winnerNameBuilder.append(winner.getName());
            } else {
                winnersNames = BaseApplication.getInstance().getString(R.string.winners_name, winnerNameBuilder.toString(), winner.getName());
            }

            // The separator is set only after the first pass, so the first name never gets a
            // leading ", ".
            if (TextUtils.isEmpty(separator)) {
                separator = ", ";
            }
        }

        StringBuilder payersBuilder = new StringBuilder();
        separator = "";
        for (Player payer : winners) {
            payersBuilder.append(separator);
            payersBuilder.append(payer.getName());
            payersBuilder.append(": ");
            // Points are looked up by the payer's seat on the same table used to build the list.
            payersBuilder.append(((GameState)baseGameState).getPointsBySeat(payer.getSeat(baseGameState.getTable())));
            if (TextUtils.isEmpty(separator)) {
                separator = ", ";
            }
        }

        String gottenMmoney = payersBuilder.toString();
        Integer winAmount = ((GameState)baseGameState).getPointsBySeat(currentPlayer.getSeat(baseGameState.getTable()));

        builder.append(BaseApplication.getInstance().getString(R.string.mahjong_share_game, winnersNames, winAmount, gottenMmoney));

        // The link is formed from the running app's package name, so it follows whatever package
        // the build uses.
        return new Sharing.SharingObject(builder.toString(), "http://play.google.com/store/apps/details?id=" + BaseApplication.getInstance().getPackageName());
    }

}
