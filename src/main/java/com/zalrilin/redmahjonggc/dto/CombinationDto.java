/*
 * Holds one scoring combination of a winning hand as Gson decodes it, and flattens it into an
 * Android Parcel so it can travel inside its parent. writeToParcel and the Parcel constructor must
 * handle the fields in the same order: name, type, count, description, then tiles. A change to one
 * must be mirrored in the other, or every later field is read from the wrong place.
 */
package com.zalrilin.redmahjonggc.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * One scoring combination of the winning hand, written into the parent's Parcel.
 */
public class CombinationDto implements Parcelable {

    @SerializedName("name")
    private String name;

    /**
     * The unit of count, named like a Mahjong.GamePoints constant.
     */
    @SerializedName("type")
    private String type;

    /**
     * Boxed so that a missing count stays null; writeValue and readValue carry that null through
     * the Parcel, which writeInt could not.
     */
    @SerializedName("count")
    private Integer count;

    @SerializedName("description")
    private String description;

    /**
     * Rows of tile codes; rows may differ in length, since each row is written with its own
     * length.
     */
    @SerializedName("tiles")
    private String[][] tiles;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String[][] getTiles() {
        return tiles;
    }

    public void setTiles(String[][] tiles) {
        this.tiles = tiles;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.type);
        dest.writeValue(this.count);
        dest.writeString(this.description);
        // Written like PlayerGameStatusDto.hand: the row count, then one length-prefixed array
        // per row.
        dest.writeInt(this.tiles.length);
        for (int i = 0; i < this.tiles.length; i++) {
            dest.writeStringArray(this.tiles[i]);
        }
    }

    public CombinationDto() {
    }

    protected CombinationDto(Parcel in) {
        this.name = in.readString();
        this.type = in.readString();
        // readValue gives back the Integer, or null, exactly as writeValue stored it, hence the
        // cast.
        this.count = (Integer) in.readValue(Integer.class.getClassLoader());
        this.description = in.readString();
        int rows = in.readInt();
        // Each row is filled by createStringArray, which reads the length prefix written by
        // writeStringArray; for example tiles {{"C2","C3"},{"W1"}} goes out as 2, then
        // 2,"C2","C3", then 1,"W1".
        this.tiles = new String[rows][];
        for (int i = 0; i < rows; i++) {
            tiles[i] = in.createStringArray();
        }
    }

    /**
     * Android rebuilds instances from a Parcel through this field, which must be named CREATOR.
     */
    public static final Parcelable.Creator<CombinationDto> CREATOR = new Parcelable.Creator<CombinationDto>() {
        @Override
        public CombinationDto createFromParcel(Parcel source) {
            return new CombinationDto(source);
        }

        @Override
        public CombinationDto[] newArray(int size) {
            return new CombinationDto[size];
        }
    };

}
