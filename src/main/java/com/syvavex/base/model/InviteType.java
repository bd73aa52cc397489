package com.syvavex.base.model;

/** Kind of a table invitation, as the game server codes it in the INVITE packets. */
public enum InviteType {
    /** To one player. */
    IND(0),
    /** To everyone in the hall. */
    ALL(1),
    /** To players like the inviter. */
    SIMILAR(2),
    /** The invitation was declined. */
    DECLINE(3);

    /**
     * The value sent in INVITE packets.
     */
    public final int value;

    InviteType(int value) {
        this.value = value;
    }

    /** Returns null for an unknown value. */
    public static InviteType fromVal(int value) {
        for (InviteType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        // Callers must handle null, which an unknown value from the server produces.
        return null;
    }
}
