/*
 * Describes one player in a game result: the seat, hand rows of tile strings, three point values,
 * a list of TotalPointsDto totals, a name, a list of CombinationDto entries and a draw type. Gson
 * fills these from JSON keys, except name, which has no SerializedName. As a Parcelable it travels
 * inside GameEndDto's player list. writeToParcel and the Parcel constructor share one fixed field
 * order, with the two-dimensional hand placed last and encoded by hand as a row count followed by
 * each row.
 */
package com.zalrilin.redmahjonggc.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class PlayerGameStatusDto implements Parcelable {

    @SerializedName("seat")
    private Integer seat;

    /**
     * A ragged array of tile strings: rows may differ in length, and the parcel code keeps this by
     * writing each row with its own length.
     */
    @SerializedName("hand")
    private String[][] hand;

    @SerializedName("pointsBefore")
    private Integer pointsBefore;

    @SerializedName("points")
    private Integer points;

    @SerializedName("pointsAfter")
    private Integer pointsAfter;

    @SerializedName("total")
    private List<TotalPointsDto> totalPoints;

    private String name;

    @SerializedName("combinations")
    private List<CombinationDto> combinations;

    @SerializedName("drawType")
    private String drawType;


    public Integer getSeat() {
        return seat;
    }

    public void setSeat(Integer seat) {
        this.seat = seat;
    }

    public String[][] getHand() {
        return hand;
    }

    public void setHand(String[][] hand) {
        this.hand = hand;
    }

    public Integer getPointsBefore() {
        return pointsBefore;
    }

    public void setPointsBefore(Integer pointsBefore) {
        this.pointsBefore = pointsBefore;
    }

    public Integer getPoints() {
        return points;
    }

    public void setPoints(Integer points) {
        this.points = points;
    }

    public Integer getPointsAfter() {
        return pointsAfter;
    }

    public void setPointsAfter(Integer pointsAfter) {
        this.pointsAfter = pointsAfter;
    }

    public List<TotalPointsDto> getTotalPoints() {
        return totalPoints;
    }

    public void setTotalPoints(List<TotalPointsDto> totalPoints) {
        this.totalPoints = totalPoints;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<CombinationDto> getCombinations() {
        return combinations;
    }

    public void setCombinations(List<CombinationDto> combinations) {
        this.combinations = combinations;
    }

    public String getDrawType() {
        return drawType;
    }

    public void setDrawType(String drawType) {
        this.drawType = drawType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Seat and point values are boxed, and writeValue keeps a null as null. The order of these
        // writes must match the constructor's reads exactly.
        dest.writeValue(this.seat);
        dest.writeValue(this.pointsBefore);
        dest.writeValue(this.points);
        dest.writeValue(this.pointsAfter);
        // writeList writes each TotalPointsDto through its own writeToParcel, so that class's
        // field order must stay stable too.
        dest.writeList(this.totalPoints);
        dest.writeString(this.name);
        dest.writeList(this.combinations);
        dest.writeString(this.drawType);

        // hand must be non-null here, because its length is read directly. The row count goes
        // first so the reader knows how many arrays follow. For example, rows of two and one
        // strings write 2, then a row of length 2, then a row of length 1.
        dest.writeInt(this.hand.length);

        for (int i = 0; i < this.hand.length; i++) {
            dest.writeStringArray(this.hand[i]);
        }
    }

    public PlayerGameStatusDto() {
    }

    protected PlayerGameStatusDto(Parcel in) {
        this.seat = (Integer) in.readValue(Integer.class.getClassLoader());
        this.pointsBefore = (Integer) in.readValue(Integer.class.getClassLoader());
        this.points = (Integer) in.readValue(Integer.class.getClassLoader());
        this.pointsAfter = (Integer) in.readValue(Integer.class.getClassLoader());
        // The lists are created before reading because readList adds into an existing list; the
        // element class loaders let Android locate each element's CREATOR.
        this.totalPoints = new ArrayList<>();
        in.readList(this.totalPoints, TotalPointsDto.class.getClassLoader());
        this.name = in.readString();
        this.combinations = new ArrayList<>();
        in.readList(combinations, CombinationDto.class.getClassLoader());
        this.drawType = in.readString();

        // rows is the count written before the rows; only the outer dimension of hand is allocated
        // here, and each inner array gets its own size from createStringArray.
        int rows = in.readInt();
        this.hand = new String[rows][];
        for (int i = 0; i < rows; i++) {
            // each row was written with its own length prefix
            hand[i] = in.createStringArray();
        }
    }

    /**
     * Static CREATOR that Android calls when GameEndDto's readList rebuilds each player entry.
     */
    public static final Creator<PlayerGameStatusDto> CREATOR
            = new Creator<PlayerGameStatusDto>() {
        @Override
        public PlayerGameStatusDto createFromParcel(Parcel source) {
            return new PlayerGameStatusDto(source);
        }

        @Override
        public PlayerGameStatusDto[] newArray(int size) {
            return new PlayerGameStatusDto[size];
        }
    };

}
