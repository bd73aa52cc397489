package com.zalrilin.redmahjonggc.dto;

import com.google.gson.annotations.SerializedName;

/**
 * Pauses the game scene (game over, opponent lost) or resumes it.
 */
public class GamePauseDto {

    @SerializedName("pause")
    private boolean pause;

    /**
     * False resumes the scene; the value cannot change after construction.
     */
    public GamePauseDto(boolean pause) {
        this.pause = pause;
    }

    public boolean isPause() {
        return pause;
    }
}
