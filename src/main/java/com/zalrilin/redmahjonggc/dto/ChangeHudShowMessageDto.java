package com.zalrilin.redmahjonggc.dto;

import com.google.gson.annotations.SerializedName;

/**
 * Status-strip text: a string resource name or plain text, with "[ACTION]" tokens that become
 * buttons.
 */
public class ChangeHudShowMessageDto extends ChangeHudDto {

    /**
     * Null when the JSON has no message field.
     */
    @SerializedName("message")
    private String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
