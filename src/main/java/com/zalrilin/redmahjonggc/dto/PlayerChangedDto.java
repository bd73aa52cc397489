package com.zalrilin.redmahjonggc.dto;

import com.google.gson.annotations.SerializedName;

/**
 * A seated player in PlayersChangedDto; gender is the Player's byte value.
 */
public class PlayerChangedDto {

    /**
     * Seat and gender read as 0 when missing from the JSON.
     */
    @SerializedName("seat")
    private int seat;

    @SerializedName("gender")
    private byte gender;

    public int getSeat() {
        return seat;
    }

    public void setSeat(int seat) {
        this.seat = seat;
    }

    public byte getGender() {
        return gender;
    }

    public void setGender(byte gender) {
        this.gender = gender;
    }
}
