package com.zalrilin.redmahjonggc.dto;

import com.google.gson.annotations.SerializedName;

/**
 * One tile of a meld variant, by its code such as "C2" or "W1" (see HandView).
 */
public class TileDto {

    /**
     * Null when the JSON has no tile field.
     */
    @SerializedName("tile")
    private String tile;

    public String getTile() {
        return tile;
    }

    public void setTile(String tile) {
        this.tile = tile;
    }
}
