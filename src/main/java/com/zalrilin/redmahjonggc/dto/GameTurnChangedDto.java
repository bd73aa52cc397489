/*
 * Holds the single GameActivity.GameSeat read from the JSON key "position"; it stays null when
 * that key is absent.
 */
package com.zalrilin.redmahjonggc.dto;

import com.zalrilin.redmahjonggc.game.GameActivity;
import com.google.gson.annotations.SerializedName;

public class GameTurnChangedDto {

    @SerializedName("position")
    private GameActivity.GameSeat position;

    public GameActivity.GameSeat getPosition() {
        return position;
    }

    public void setPosition(GameActivity.GameSeat position) {
        this.position = position;
    }
}
