package com.zalrilin.redmahjonggc.dto;

import com.google.gson.annotations.SerializedName;

/**
 * Hides every player panel, or shows again the ones whose seat has a player.
 */
public class ChangeHudHideAllDto extends ChangeHudDto {

    /**
     * Absent in the JSON reads as false, which shows the panels again.
     */
    @SerializedName("hide")
    private boolean hide;

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }
}
