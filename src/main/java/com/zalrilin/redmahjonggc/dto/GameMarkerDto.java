package com.zalrilin.redmahjonggc.dto;

import com.google.gson.annotations.SerializedName;

/**
 * A named point of the table scene ("topPlayer", "bottomWall"...), as fractions of the screen
 * width and height.
 */
public class GameMarkerDto {

    /**
     * Null when the JSON has no marker name.
     */
    @SerializedName("marker")
    private String marker;

    /**
     * E.g. x 0.5 and y 0.5 is the middle of the screen.
     */
    @SerializedName("x")
    private float x;

    @SerializedName("y")
    private float y;

    public String getMarker() {
        return marker;
    }

    public void setMarker(String marker) {
        this.marker = marker;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }
}
