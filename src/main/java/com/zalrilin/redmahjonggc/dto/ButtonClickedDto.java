package com.zalrilin.redmahjonggc.dto;

import com.google.gson.annotations.SerializedName;

/**
 * A status-strip button pressed by the user; action is the token shown in brackets, e.g. "PASS".
 */
public class ButtonClickedDto {

    /**
     * Null when the JSON has no action field; Gson leaves it unset.
     */
    @SerializedName("action")
    private String action;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }
}
