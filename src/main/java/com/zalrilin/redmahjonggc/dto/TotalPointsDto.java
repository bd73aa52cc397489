/*
 * Pairs a type string with an Integer count. Gson fills it from JSON, and it travels through
 * Android Parcels inside PlayerGameStatusDto's totalPoints list.
 */
package com.zalrilin.redmahjonggc.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class TotalPointsDto implements Parcelable {

    @SerializedName("type")
    private String type;

    @SerializedName("count")
    private Integer count;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // count is written before type, the reverse of declaration order. The constructor reads in
        // this same order, so changing one side alone would misread both fields. writeValue keeps
        // a null count as null.
        dest.writeValue(this.count);
        dest.writeString(this.type);
    }

    public TotalPointsDto() {
    }

    protected TotalPointsDto(Parcel in) {
        this.count = (Integer) in.readValue(Integer.class.getClassLoader());
        this.type = in.readString();
    }

    /**
     * Android locates this CREATOR through the class loader that PlayerGameStatusDto passes to
     * readList.
     */
    public static final Parcelable.Creator<TotalPointsDto> CREATOR = new Parcelable.Creator<TotalPointsDto>() {
        @Override
        public TotalPointsDto createFromParcel(Parcel source) {
            return new TotalPointsDto(source);
        }

        @Override
        public TotalPointsDto[] newArray(int size) {
            return new TotalPointsDto[size];
        }
    };

}
