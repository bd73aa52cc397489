/*
 * Maps the JSON key "markers" to a list of GameMarkerDto under a different field name. The field
 * is package-private, so code in the same package can also read it directly.
 */
package com.zalrilin.redmahjonggc.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GameMarkersDto {

    @SerializedName("markers")
    List<GameMarkerDto> gameMarkerDtoList;

    public List<GameMarkerDto> getGameMarkerDtoList() {
        return gameMarkerDtoList;
    }

    public void setGameMarkerDtoList(List<GameMarkerDto> gameMarkerDtoList) {
        this.gameMarkerDtoList = gameMarkerDtoList;
    }

}
