/*
 * Gson fills this array from the JSON key "positions", converting each element into a
 * GameActivity.GameSeat value.
 */
package com.zalrilin.redmahjonggc.dto;

import com.zalrilin.redmahjonggc.game.GameActivity;
import com.google.gson.annotations.SerializedName;

public class GameRiichiDeclaredDto {

    @SerializedName("positions")
    private GameActivity.GameSeat[] positions;

    public GameActivity.GameSeat[] getPositions() {
        return positions;
    }

    public void setPositions(GameActivity.GameSeat[] positions) {
        this.positions = positions;
    }

}
