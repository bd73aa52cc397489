/*
 * Holds display settings parsed by Gson: light, antialiasing and set as raw strings, plus a
 * projection enum. The JSON key "projection" maps to gameProjection.
 */
package com.zalrilin.redmahjonggc.dto;

import com.google.gson.annotations.SerializedName;

public class GameSettingsDto {

    /**
     * light, antialiasing and set stay plain strings, so whatever value the JSON sends is kept
     * without any checking.
     */
    @SerializedName("light")
    private String light;

    @SerializedName("antialiasing")
    private String antialiasing;


    @SerializedName("set")
    private String set;

    @SerializedName("projection")
    private GameProjection gameProjection;

    /**
     * The SerializedName values make Gson read and write "2d" and "3d" instead of the constant
     * names; a string matching neither leaves gameProjection null.
     */
    public enum GameProjection {
        @SerializedName("2d")
        PROJECTION_2D,
        @SerializedName("3d")
        PROJECTION_3D
    }

    public String getLight() {
        return light;
    }

    public void setLight(String light) {
        this.light = light;
    }

    public String getAntialiasing() {
        return antialiasing;
    }

    public void setAntialiasing(String antialiasing) {
        this.antialiasing = antialiasing;
    }

    public String getSet() {
        return set;
    }

    public void setSet(String set) {
        this.set = set;
    }

    public GameProjection getGameProjection() {
        return gameProjection;
    }

    public void setGameProjection(GameProjection gameProjection) {
        this.gameProjection = gameProjection;
    }
}
