package com.zalrilin.redmahjonggc.dto;

import com.google.gson.annotations.SerializedName;

/**
 * Common part of every CHANGE_HUD event; the action selects which subclass the same JSON is read
 * into. A missing action reads as 0, which matches no HUD action.
 */
public class ChangeHudDto {

    /**
     * A primitive int, so an absent or JSON-null action stays 0 rather than null.
     */
    @SerializedName("action")
    private int action;

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }
}
