package com.zalrilin.redmahjonggc.dto;

import com.google.gson.annotations.SerializedName;

/**
 * Width divided by height of the whole display.
 */
public class GameAspectDto {

    /**
     * E.g. a 1920 by 1080 display gives about 1.78.
     */
    @SerializedName("aspectRatio")
    private float aspectRatio;

    public GameAspectDto(float aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public float getAspectRatio() {
        return aspectRatio;
    }
}
