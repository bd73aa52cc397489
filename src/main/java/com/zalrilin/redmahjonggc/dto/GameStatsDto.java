/*
 * Carries round statistics read from JSON: the current wind, the dealer and first-dealer seats, a
 * deal count, a counter, a riichi value, a map of winds and a round number. All the numbers are
 * boxed Integers, so a key missing from the JSON leaves its field null rather than zero, and
 * callers must check for null before unboxing. toString gives a one-line text form for inspection.
 */
package com.zalrilin.redmahjonggc.dto;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class GameStatsDto {

    @SerializedName("wind")
    private String wind;

    /**
     * The JSON key "dealer" maps to dealerSeat and "firstDealer" to firstDealerSeat. The keys, not
     * the field names, must match the incoming JSON.
     */
    @SerializedName("dealer")
    private Integer dealerSeat;

    @SerializedName("dealsCount")
    private Integer dealsCount;

    @SerializedName("counter")
    private Integer counter;

    @SerializedName("firstDealer")
    private Integer firstDealerSeat;

    @SerializedName("riichi")
    private Integer riichi;

    /**
     * Declared as HashMap, so Gson builds a HashMap from the JSON object, with the object's
     * property names as keys and its numbers as Integer values.
     */
    @SerializedName("winds")
    private HashMap<String, Integer> winds;

    @SerializedName("roundNumber")
    private Integer roundNumber;

    public String getWind() {
        return wind;
    }

    public void setWind(String wind) {
        this.wind = wind;
    }

    public Integer getDealerSeat() {
        return dealerSeat;
    }

    public void setDealerSeat(Integer dealerSeat) {
        this.dealerSeat = dealerSeat;
    }

    public Integer getDealsCount() {
        return dealsCount;
    }

    public void setDealsCount(Integer dealsCount) {
        this.dealsCount = dealsCount;
    }

    public Integer getFirstDealerSeat() {
        return firstDealerSeat;
    }

    public void setFirstDealerSeat(Integer firstDealerSeat) {
        this.firstDealerSeat = firstDealerSeat;
    }

    public Integer getRiichi() {
        return riichi;
    }

    public void setRiichi(Integer riichi) {
        this.riichi = riichi;
    }

    public Integer getCounter() {
        return counter;
    }

    public void setCounter(Integer counter) {
        this.counter = counter;
    }

    public HashMap<String, Integer> getWinds() {
        return winds;
    }

    public void setWinds(HashMap<String, Integer> winds) {
        this.winds = winds;
    }

    public Integer getRoundNumber() {
        return roundNumber;
    }

    public void setRoundNumber(Integer roundNumber) {
        this.roundNumber = roundNumber;
    }

    @Override
    public String toString() {
        // String concatenation renders each null field as "null", so this works on a partly filled
        // object without throwing.
        return "GameStatsDto{" +
                "wind='" + wind + '\'' +
                ", dealerSeat=" + dealerSeat +
                ", dealsCount=" + dealsCount +
                ", firstDealerSeat=" + firstDealerSeat +
                ", riichi=" + riichi +
                ", counter=" + counter +
                ", winds=" + winds +
                '}';
    }

}
