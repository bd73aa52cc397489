/*
 * Carries four boolean sound and voice preferences through plain getters and setters. Each
 * SerializedName key repeats its field's name, so renaming a field leaves the JSON key unchanged.
 */
package com.zalrilin.redmahjonggc.dto;

import com.google.gson.annotations.SerializedName;

public class ChangePreferencesDto {

    /**
     * These are primitive booleans, so a key missing from parsed JSON reads as false rather than
     * null.
     */
    @SerializedName("mute")
    private boolean mute;

    @SerializedName("soundOnMyMove")
    private boolean soundOnMyMove;

    @SerializedName("soundOnOthersMove")
    private boolean soundOnOthersMove;

    @SerializedName("discardVoice")
    private boolean discardVoice;

    public boolean isMute() {
        return mute;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public boolean isSoundOnMyMove() {
        return soundOnMyMove;
    }

    public void setSoundOnMyMove(boolean soundOnMyMove) {
        this.soundOnMyMove = soundOnMyMove;
    }

    public boolean isSoundOnOthersMove() {
        return soundOnOthersMove;
    }

    public void setSoundOnOthersMove(boolean soundOnOthersMove) {
        this.soundOnOthersMove = soundOnOthersMove;
    }

    public boolean isDiscardVoice() {
        return discardVoice;
    }

    public void setDiscardVoice(boolean discardVoice) {
        this.discardVoice = discardVoice;
    }

}
