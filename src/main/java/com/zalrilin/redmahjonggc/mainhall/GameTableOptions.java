/*
 * Holds the game-specific table settings as a plain serializable bean: the game type string, bots
 * flag, round count and flowers flag, plus the Red mahjong player count and flower mode.
 * CreateTableActivity reads and writes it through MahjongTableOptions.gameTableOptions, and
 * toString prints every field.
 */
package com.zalrilin.redmahjonggc.mainhall;

import java.io.Serializable;

public class GameTableOptions implements Serializable {
    
    /**
     * Lowercase enum name as CreateTableActivity writes it, e.g. "red_mahjong".
     */
    private String gameType;
    private boolean allowBots;
    private byte roundsNumber;
    /**
     * Boxed, so it stays null until set; a new table sets it to true.
     */
    private Boolean useFlowers;
    
    // red specific
    private Byte playersNumber;
    /**
     * Boxed like playersNumber and null until set, so callers that compare it with an int must set
     * it first.
     */
    private Byte flowers;

    public String getGameType() {
        return gameType;
    }

    public void setGameType(String gameType) {
        this.gameType = gameType;
    }

    public boolean isAllowBots() {
        return allowBots;
    }

    public void setAllowBots(boolean allowBots) {
        this.allowBots = allowBots;
    }

    public byte getRoundsNumber() {
        return roundsNumber;
    }

    public void setRoundsNumber(byte roundsNumber) {
        this.roundsNumber = roundsNumber;
    }

    public Boolean isUseFlowers() {
        return useFlowers;
    }

    public void setUseFlowers(Boolean useFlowers) {
        this.useFlowers = useFlowers;
    }
    
    public Byte getPlayersNumber() {
        return playersNumber;
    }

    public void setPlayersNumber(Byte playersNumber) {
        this.playersNumber = playersNumber;
    }

    public Byte getFlowers() {
        return flowers;
    }

    public void setFlowers(Byte flowers) {
        this.flowers = flowers;
    }

    @Override
    public String toString() {
        return "GameTableOptions{"
                + "gameType='" + gameType + '\''
                + ", allowBots=" + allowBots
                + ", roundsNumber=" + roundsNumber
                + ", useFlowers=" + useFlowers
                + ", playersNumber=" + playersNumber
                + ", flowers=" + flowers
                + '}';
    }
}
