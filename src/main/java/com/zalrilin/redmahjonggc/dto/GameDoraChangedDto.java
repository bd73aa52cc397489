/*
 * Wraps one string array read from the JSON key "tiles"; the getter and setter hand over that same
 * array reference.
 */
package com.zalrilin.redmahjonggc.dto;

import com.google.gson.annotations.SerializedName;

public class GameDoraChangedDto {

    @SerializedName("tiles")
    private String[] tiles;

    public String[] getTiles() {
        return tiles;
    }

    public void setTiles(String[] tiles) {
        this.tiles = tiles;
    }

}
