/*
 * Maps one JSON object into a meld number, a name and a list of TileDto tiles. Every field is an
 * object type, so a missing key leaves its field null.
 */
package com.zalrilin.redmahjonggc.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class VariantDto {

    /**
     * meld is a boxed Integer, so an absent meld (null) stays distinct from 0.
     */
    @SerializedName("meld")
    private Integer meld;

    @SerializedName("name")
    private String name;

    @SerializedName("tiles")
    private List<TileDto> tiles;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getMeld() {
        return meld;
    }

    public void setMeld(Integer meld) {
        this.meld = meld;
    }

    public List<TileDto> getTiles() {
        return tiles;
    }

    public void setTiles(List<TileDto> tiles) {
        this.tiles = tiles;
    }

}
