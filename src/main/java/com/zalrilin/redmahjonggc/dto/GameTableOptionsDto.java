/*
 * Wraps one TableOptionsDto found under the JSON key "options", so a message that nests its table
 * settings in that object parses into this outer holder.
 */
package com.zalrilin.redmahjonggc.dto;

import com.google.gson.annotations.SerializedName;

public class GameTableOptionsDto {

    @SerializedName("options")
    private TableOptionsDto tableOptionsDto;

    public TableOptionsDto getTableOptionsDto() {
        return tableOptionsDto;
    }

    public void setTableOptionsDto(TableOptionsDto tableOptionsDto) {
        this.tableOptionsDto = tableOptionsDto;
    }

}
