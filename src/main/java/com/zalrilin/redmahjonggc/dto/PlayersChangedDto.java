/*
 * Carries an update of a table's player list with its player limit and two flags, parsed by Gson.
 * The JSON keys max_players and bots_allowed are snake case while the fields are camel case, so
 * the annotations carry the mapping. The primitive fields fall back to 0 and false when their keys
 * are absent.
 */
package com.zalrilin.redmahjonggc.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PlayersChangedDto {


    @SerializedName("max_players")
    private int maxPlayers;

    @SerializedName("bots_allowed")
    private boolean isBotsAllowed;

    @SerializedName("pay")
    private boolean pay;

    /**
     * Package-private, so code in the same package can read it without the getter.
     */
    @SerializedName("players")
    List<PlayerChangedDto> players;

    public List<PlayerChangedDto> getPlayers() {
        return players;
    }

    public void setPlayers(List<PlayerChangedDto> players) {
        this.players = players;
    }

    public int getMaxPlayers() {
        return maxPlayers;
    }

    public void setMaxPlayers(int maxPlayers) {
        this.maxPlayers = maxPlayers;
    }

    public boolean isBotsAllowed() {
        return isBotsAllowed;
    }

    public void setBotsAllowed(boolean botsAllowed) {
        isBotsAllowed = botsAllowed;
    }

    public boolean isPay() {
        return pay;
    }

    public void setPay(boolean pay) {
        this.pay = pay;
    }
}
