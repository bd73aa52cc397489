package com.syvavex.base.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * The options a table is created with. On the wire (TABLE and TABLE_OPT packets) they are the
 * block after the table id: cost, time per move, minimum and maximum points as int16, then the
 * flags invite only, no watchers, rating game and ladder as one byte each. A game's subclass may
 * append its own data after this block.
 */
public class TableOptions implements Serializable {

    /**
     * Fixed, so serialized options stay readable while the fields remain compatible.
     */
    private static final long serialVersionUID = 1L;

    /** Fee in half tickets; 0 is a free table. */
    public int cost;
    /** Seconds per move. */
    public int timePerMove;
    public int minPoints;
    public int maxPoints;
    public boolean inviteOnly;
    public boolean noWatchers;
    public boolean ratingGame;
    public boolean ladder;

    protected TableOptions() {
    }

    /**
     * Copies only the fields declared here; data added by a subclass is not copied.
     */
    public TableOptions(TableOptions copy) {
        cost = copy.cost;
        timePerMove = copy.timePerMove;
        minPoints = copy.minPoints;
        maxPoints = copy.maxPoints;
        inviteOnly = copy.inviteOnly;
        noWatchers = copy.noWatchers;
        ratingGame = copy.ratingGame;
        ladder = copy.ladder;
    }

    public TableOptions(DataInputStream in) throws IOException {
        // Must read in the same order as writeToStream writes. readShort sign-extends, so each
        // value is in -32768..32767.
        cost = in.readShort();
        timePerMove = in.readShort();
        minPoints = in.readShort();
        maxPoints = in.readShort();
        // Any non-zero byte reads as true.
        inviteOnly = in.readBoolean();
        noWatchers = in.readBoolean();
        ratingGame = in.readBoolean();
        ladder = in.readBoolean();
    }

    public void writeToStream(DataOutputStream out) throws IOException {
        // Only the low 16 bits are written; 40000 would be read back as -25536.
        out.writeShort(cost);
        out.writeShort(timePerMove);
        out.writeShort(minPoints);
        out.writeShort(maxPoints);
        out.writeBoolean(inviteOnly);
        out.writeBoolean(noWatchers);
        out.writeBoolean(ratingGame);
        out.writeBoolean(ladder);
    }

    public static class Builder {
        private final TableOptions options = new TableOptions();

        public Builder() {
            // Defaults: a free table, 30 seconds per move, a rating game. All other flags and the
            // point limits stay false or 0.
            options.cost = 0;
            options.timePerMove = 30;
            options.ratingGame = true;
        }

        public TableOptions create() {
            // Returns a copy, so each call gives an independent object.
            return new TableOptions(options);
        }
    }
}
