/*
 * Holds an end-of-game result read from JSON: a display flag, the winning seat, a win type, the
 * remaining time and one PlayerGameStatusDto per player, plus a Mahjong.GameType field that has no
 * SerializedName key. As a Parcelable it can be written into an Android Parcel and rebuilt through
 * CREATOR. writeToParcel and the Parcel constructor must handle the fields in exactly the same
 * order.
 */
package com.zalrilin.redmahjonggc.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrilin.redmahjonggc.Mahjong;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class GameEndDto implements Parcelable {

    @SerializedName("display")
    private boolean display;

    @SerializedName("winner")
    private Integer winnerSeat;

    @SerializedName("winType")
    private String winType;

    @SerializedName("players")
    private List<PlayerGameStatusDto> players;

    private Mahjong.GameType gameType;

    @SerializedName("remainingTime")
    private Long remainingTime;

    public boolean isDisplay() {
        return display;
    }

    public void setDisplay(boolean display) {
        this.display = display;
    }

    public Integer getWinnerSeat() {
        return winnerSeat;
    }

    public void setWinnerSeat(Integer winnerSeat) {
        this.winnerSeat = winnerSeat;
    }

    public String getWinType() {
        return winType;
    }

    public void setWinType(String winType) {
        this.winType = winType;
    }

    public List<PlayerGameStatusDto> getPlayers() {
        return players;
    }

    public void setPlayers(List<PlayerGameStatusDto> players) {
        this.players = players;
    }

    public Mahjong.GameType getGameType() {
        return gameType;
    }

    public void setGameType(Mahjong.GameType gameType) {
        this.gameType = gameType;
    }

    public Long getRemainingTime() {
        return remainingTime;
    }

    public void setRemainingTime(Long remainingTime) {
        this.remainingTime = remainingTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // display travels as one byte, 1 for true and 0 for false, which the readByte() != 0 check
        // turns back into a boolean.
        dest.writeByte(this.display ? (byte) 1 : (byte) 0);
        // writeValue tags the value with its type, so a null winnerSeat or remainingTime comes
        // back as null.
        dest.writeValue(this.winnerSeat);
        dest.writeString(this.winType);
        // Each player is written through its own writeToParcel, so PlayerGameStatusDto's parcel
        // layout becomes part of this one.
        dest.writeList(this.players);
        // The enum goes through Java serialization and comes back as the same constant.
        dest.writeSerializable(this.gameType);
        dest.writeValue(this.remainingTime);
    }

    public GameEndDto() {
    }

    protected GameEndDto(Parcel in) {
        // Reads follow the write order exactly: display, winnerSeat, winType, players, gameType,
        // remainingTime. A mismatch makes every later read misinterpret the bytes.
        this.display = in.readByte() != 0;
        this.winnerSeat = (Integer) in.readValue(Integer.class.getClassLoader());
        this.winType = in.readString();
        // readList adds into the list it is given, so an empty ArrayList is created first; the
        // PlayerGameStatusDto class loader lets Android locate that class's CREATOR.
        this.players = new ArrayList<>();
        in.readList(this.players, PlayerGameStatusDto.class.getClassLoader());
        this.gameType = (Mahjong.GameType) in.readSerializable();
        this.remainingTime = (Long) in.readValue(Long.class.getClassLoader());
    }

    /**
     * Android looks up this static field by the name CREATOR to rebuild instances; newArray
     * supplies typed arrays.
     */
    public static final Parcelable.Creator<GameEndDto> CREATOR = new Parcelable.Creator<GameEndDto>() {
        @Override
        public GameEndDto createFromParcel(Parcel source) {
            return new GameEndDto(source);
        }

        @Override
        public GameEndDto[] newArray(int size) {
            return new GameEndDto[size];
        }
    };

}
