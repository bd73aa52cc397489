package com.zalrilin.redmahjonggc.dto;

import com.zalrilin.redmahjonggc.game.GameActivity;
import com.google.gson.annotations.SerializedName;

/**
 * Shows the panel of one player: seat is the table seat, position the side of the screen it is
 * drawn on.
 */
public class ChangeHudShowPanelsDto extends ChangeHudDto {

    /**
     * A table seat number, independent of position, which only picks the screen side.
     */
    @SerializedName("seat")
    private int seat;

    @SerializedName("score")
    private int score;

    /**
     * An unknown side name in the JSON decodes to null, as Gson does for enums.
     */
    @SerializedName("position")
    private GameActivity.GameSeat position;

    public int getSeat() {
        return seat;
    }

    public void setSeat(int seat) {
        this.seat = seat;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public GameActivity.GameSeat getPosition() {
        return position;
    }

    public void setPosition(GameActivity.GameSeat position) {
        this.position = position;
    }
}
