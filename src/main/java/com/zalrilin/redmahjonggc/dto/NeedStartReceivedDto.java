package com.zalrilin.redmahjonggc.dto;

import com.google.gson.annotations.SerializedName;

/**
 * Whether the start button is shown, and whether the user owns the table.
 */
public class NeedStartReceivedDto {

    /**
     * Both flags read as false when missing from the JSON, so the button stays hidden.
     */
    @SerializedName("show")
    private boolean show;

    @SerializedName("owner")
    private boolean owner;

    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    public boolean isOwner() {
        return owner;
    }

    public void setOwner(boolean owner) {
        this.owner = owner;
    }
}
