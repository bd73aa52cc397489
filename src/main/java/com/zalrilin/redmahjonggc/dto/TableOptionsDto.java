/*
 * Holds a table's options as parsed by Gson; GameTableOptionsDto nests it under the "options" key.
 */
package com.zalrilin.redmahjonggc.dto;

import com.zalrilin.redmahjonggc.Mahjong;
import com.google.gson.annotations.SerializedName;

public class TableOptionsDto {

    /**
     * game_type stays a raw String here, unlike the Mahjong.GameType enum that GameEndDto uses, so
     * no conversion happens when parsing.
     */
    @SerializedName("game_type")
    private String gameType;

    /**
     * The int fields default to 0 when their key is missing, which cannot be told apart from an
     * explicit 0.
     */
    @SerializedName("time_per_move")
    private int timePerMove;

    /**
     * Key styles are mixed: game_type, time_per_move and game_mode are snake case, while
     * maxPlayers and tilesCount are camel case. Each key must match the incoming JSON exactly.
     */
    @SerializedName("maxPlayers")
    private int maxPlayers;

    @SerializedName("game_mode")
    private Mahjong.GameMode gameMode;


    @SerializedName("tilesCount")
    private int tilesCount;


    public String getGameType() {
        return gameType;
    }

    public void setGameType(String gameType) {
        this.gameType = gameType;
    }

    public int getTimePerMove() {
        return timePerMove;
    }

    public void setTimePerMove(int timePerMove) {
        this.timePerMove = timePerMove;
    }

    public int getMaxPlayers() {
        return maxPlayers;
    }

    public void setMaxPlayers(int maxPlayers) {
        this.maxPlayers = maxPlayers;
    }

    public int getTilesCount() {
        return tilesCount;
    }

    public void setTilesCount(int tilesCount) {
        this.tilesCount = tilesCount;
    }

    public Mahjong.GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(Mahjong.GameMode gameMode) {
        this.gameMode = gameMode;
    }
}
