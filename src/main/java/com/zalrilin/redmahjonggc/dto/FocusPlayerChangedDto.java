package com.zalrilin.redmahjonggc.dto;

import com.google.gson.annotations.SerializedName;

/**
 * The seat the table is viewed from: the user's own seat, or 0 for a watcher.
 */
public class FocusPlayerChangedDto {

    /**
     * Absent in the JSON reads as 0, the same as watching.
     */
    @SerializedName("seat")
    private int seat;

    public int getSeat() {
        return seat;
    }

    public void setSeat(int seat) {
        this.seat = seat;
    }
}
