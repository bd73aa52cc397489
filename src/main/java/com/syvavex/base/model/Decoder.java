package com.syvavex.base.model;

import java.nio.charset.StandardCharsets;

/**
 * Converts between the move text of the game state and the payload of a binary move packet. The
 * server may key the payload to the tournament round (setStringBase); that keyed form is not
 * decoded here, and the payload is passed on as it came.
 */
public class Decoder {

    /** Sets the round the following moves belong to ("-1" outside a tournament round). */
    public void setStringBase(String base) {
    }

    /** The payload of an outgoing binary move packet for the move text. */
    public byte[] encode(String move) {
        // Characters outside ASCII are sent as '?'.
        return move.getBytes(StandardCharsets.US_ASCII);
    }

    public String decode(byte[] move) {
        // No payload gives no move text.
        if (move == null) {
            return null;
        }
        // Bytes above 0x7F decode to the replacement character U+FFFD.
        return new String(move, StandardCharsets.US_ASCII);
    }
}
