/*
 * Carries a CHANGE_HUD event that opens or closes a choice dialog. Gson fills the fields from the
 * event JSON by their serialized names, and a field the JSON leaves out keeps its default: false
 * for display and null for the others.
 */
package com.zalrilin.redmahjonggc.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Opens (display true) or closes a choice dialog; the title is a string resource name.
 */
public class ChangeHudShowDialogDto extends ChangeHudDto {

    @SerializedName("display")
    private boolean display;

    /**
     * An unknown type value decodes to null.
     */
    @SerializedName("type")
    private DialogType type;

    /**
     * The options offered in the dialog; null when the JSON has no variants.
     */
    @SerializedName("variants")
    private List<VariantDto> variants;

    @SerializedName("title")
    private String title;

    /**
     * Gson matches the JSON string to a constant by its name, and SELECT_MELD is the only one.
     */
    public enum DialogType {
        SELECT_MELD
    }

    public boolean isDisplay() {
        return display;
    }

    public void setDisplay(boolean display) {
        this.display = display;
    }

    public DialogType getType() {
        return type;
    }

    public void setType(DialogType type) {
        this.type = type;
    }

    public List<VariantDto> getVariants() {
        return variants;
    }

    public void setVariants(List<VariantDto> variants) {
        this.variants = variants;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
