/*
 * Carries six public boolean flags, each false until a caller sets it directly.
 */
package com.zalrilin.redmahjonggc.dto;

public class AutoPassOptionsDto {

    public boolean skipAll;
    public boolean skipChows;
    public boolean skipPong;
    public boolean skipJokers;
    public boolean win;
    public boolean discard;

}
