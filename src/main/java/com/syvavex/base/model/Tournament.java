/*
 * Turns the tourneys API's JSON into a tournament model, either from a JSONObject or from a
 * Tourneys object that Gson first serializes to JSON. readRecord fills the scalar fields, and
 * readParticipants replaces the participant list. updateWithJson later merges a brackets reply and
 * builds one Grid subtype according to which key the reply carries. Bracket slots hold user ids,
 * which are resolved against the current participant list, so participants must be read before any
 * grid is built. compareTo orders tournaments by start time and then by id.
 */
package com.syvavex.base.model;

import com.google.gson.Gson;
import com.syvavex.base.R;
import com.syvavex.base.ladder.model.Tourneys;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A tournament as the tourneys API describes it. The record uses the server's tournament keys
 * (TourneyID, Name, Status, StartTime, utime (start, unix seconds), PairingType, TimeControl,
 * EntryFee, Description, Director, DirectorName, RoomHost, RoomPort, Participants). The brackets
 * reply (tourney_brackets) may carry an updated "tourney" record, "Participants" and the grid of
 * the pairing type: "matches" (single elimination: levels of matches, each match two user ids),
 * "winners", "losers" and "finals" (double elimination, each like "matches"), or "results" (round
 * robin: a row of cells per participant, null where no result) and "scores".
 */
public class Tournament implements Serializable, Comparable<Tournament> {

    private static final long serialVersionUID = 1L;

    public enum Status {
        PENDING, RUNNING, FINISHED;

        /** Reads the server's status, which may be given by name or by its first letter. */
        static Status fromString(String value) {
            // A missing or empty status counts as not yet started.
            if (value == null || value.isEmpty()) {
                return PENDING;
            }
            // Only the first letter is checked, case-insensitively: "finished" and "F" give
            // FINISHED, while "Running", "R" or any unknown letter fall through to RUNNING.
            switch (Character.toUpperCase(value.charAt(0))) {
                case 'P':
                    return PENDING;
                case 'F':
                    return FINISHED;
                default:
                    return RUNNING;
            }
        }
    }

    public enum PairingType {
        SINGLE_ELIMINATION(0, R.string.tournament_pairing_single_elimination),
        DOUBLE_ELIMINATION(1, R.string.tournament_pairing_double_elimination),
        ROUND_ROBIN(2, R.string.tournament_pairing_round_robin);

        private final int serverVal;
        private final int title;

        PairingType(int serverVal, int title) {
            this.serverVal = serverVal;
            this.title = title;
        }

        public int getServerVal() {
            return serverVal;
        }

        /** String resource id of the pairing's name. */
        public int getTitle() {
            return title;
        }

        /**
         * Returns null for a value no type has; readRecord passes -1 when "PairingType" is absent,
         * so a missing key also yields null.
         */
        static PairingType fromServerVal(int value) {
            for (PairingType type : values()) {
                if (type.serverVal == value) {
                    return type;
                }
            }
            return null;
        }
    }

    public static class Participant implements Serializable {
        private static final long serialVersionUID = 1L;

        public final long userId;
        public final String name;

        public Participant(long userId, String name) {
            this.userId = userId;
            this.name = name;
        }
    }

    public static class Match implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Always exactly two slots, in server order; an unknown or empty slot stays null.
         */
        private final Participant[] participants;

        Match(Participant first, Participant second) {
            participants = new Participant[]{first, second};
        }

        /** Participant 0 or 1; null while not known yet. */
        public Participant getParticipant(int index) {
            return participants[index];
        }
    }

    public abstract static class Grid implements Serializable {
        private static final long serialVersionUID = 1L;
    }

    public static class SingleElimGrid extends Grid {
        private static final long serialVersionUID = 1L;

        /**
         * The outer index is the bracket level and the inner list holds that level's matches;
         * readSingleElim fills it in reply order.
         */
        private final List<List<Match>> levels = new ArrayList<>();

        public int getLevelsCount() {
            return levels.size();
        }

        public List<Match> getMatches(int level) {
            return levels.get(level);
        }
    }

    public static class DoubleElimGrid extends Grid {
        private static final long serialVersionUID = 1L;

        /**
         * All three brackets are set together by updateWithJson; a bracket key missing from the
         * reply gives an empty SingleElimGrid rather than null.
         */
        private SingleElimGrid winnersBracket;
        private SingleElimGrid losersBracket;
        private SingleElimGrid finalsBracket;

        public SingleElimGrid getWinnersBracket() {
            return winnersBracket;
        }

        public SingleElimGrid getLosersBracket() {
            return losersBracket;
        }

        public SingleElimGrid getFinalsBracket() {
            return finalsBracket;
        }
    }

    public static class RoundRobinGrid extends Grid {
        private static final long serialVersionUID = 1L;

        private final List<Participant> participants;
        /**
         * A square table sized by the participant count when it was read; each cell is a String or
         * null, and the row and column indexes follow getParticipants().
         */
        private final Object[][] grid;
        /**
         * One entry per participant row; each holds the score's String form, or null where the
         * reply had none.
         */
        private final Object[] scores;

        RoundRobinGrid(List<Participant> participants, Object[][] grid, Object[] scores) {
            this.participants = participants;
            this.grid = grid;
            this.scores = scores;
        }

        public List<Participant> getParticipants() {
            return participants;
        }

        /** Results by row and column participant; null where none. */
        public Object[][] getGrid() {
            return grid;
        }

        public Object[] getScores() {
            return scores;
        }
    }

    private long tourneyId;
    private String name;
    private Status status;
    private String startTime;
    private long startUnixTime;
    private PairingType pairingType;
    private String timeControl;
    private int entryFeeVal;
    private String description;
    private String tournamentDirectorName;
    private long tournamentDirectorId;
    private String roomHost;
    private int roomPort;
    private List<Participant> participants = new ArrayList<>();
    /**
     * Stays null until updateWithJson meets one of the grid keys, and it is kept unchanged when a
     * reply carries none of them.
     */
    private Grid grid;

    public Tournament(JSONObject json) {
        readRecord(json);
    }

    public Tournament(Tourneys tourney) {
        this(toJson(tourney));
    }

    /**
     * Gson writes the Tourneys fields under their serialized names, which must match the keys
     * readRecord reads; a JSON parse failure surfaces as IllegalArgumentException.
     */
    private static JSONObject toJson(Tourneys tourney) {
        try {
            return new JSONObject(new Gson().toJson(tourney));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private void readRecord(JSONObject json) {
        // Absent numeric keys read as 0; strings fall back to the library's default for a missing
        // key.
        tourneyId = json.optLong("TourneyID");
        name = json.optString("Name");
        status = Status.fromString(json.optString("Status"));
        startTime = json.optString("StartTime");
        startUnixTime = json.optLong("utime");
        pairingType = PairingType.fromServerVal(json.optInt("PairingType", -1));
        timeControl = json.optString("TimeControl");
        entryFeeVal = json.optInt("EntryFee");
        description = json.optString("Description");
        tournamentDirectorName = json.optString("DirectorName");
        tournamentDirectorId = json.optLong("Director");
        roomHost = json.optString("RoomHost");
        roomPort = json.optInt("RoomPort");
        // A record that carries its own "Participants" array replaces the list here as well.
        readParticipants(json);
    }

    private void readParticipants(JSONObject json) {
        // Without the array the current list is kept, so a reply that omits participants does not
        // wipe the ones already known.
        JSONArray array = json.optJSONArray("Participants");
        if (array == null) {
            return;
        }
        List<Participant> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject p = array.optJSONObject(i);
            // Entries that are not objects are skipped, so the list may be shorter than the array.
            if (p != null) {
                result.add(new Participant(p.optLong("UserID"), p.optString("Name")));
            }
        }
        // The list is replaced rather than cleared, so lists handed out earlier keep their old
        // contents.
        participants = result;
    }

    /** Takes in the brackets reply: refreshed record, participants and grid. */
    public void updateWithJson(JSONObject json) {
        // The record is read first; the top-level "Participants", read next, then wins over any
        // list inside the record.
        JSONObject record = json.optJSONObject("tourney");
        if (record != null) {
            readRecord(record);
        }
        readParticipants(json);
        // The first key present decides the grid type, in the order matches, winners, results.
        if (json.has("matches")) {
            grid = readSingleElim(json.optJSONArray("matches"));
        } else if (json.has("winners")) {
            DoubleElimGrid doubleElim = new DoubleElimGrid();
            doubleElim.winnersBracket = readSingleElim(json.optJSONArray("winners"));
            doubleElim.losersBracket = readSingleElim(json.optJSONArray("losers"));
            doubleElim.finalsBracket = readSingleElim(json.optJSONArray("finals"));
            grid = doubleElim;
        } else if (json.has("results")) {
            // The round-robin table is sized from the participants just read, so this must run
            // after readParticipants.
            grid = readRoundRobin(json.optJSONArray("results"), json.optJSONArray("scores"));
        }
    }

    private SingleElimGrid readSingleElim(JSONArray levels) {
        SingleElimGrid result = new SingleElimGrid();
        if (levels == null) {
            return result;
        }
        for (int i = 0; i < levels.length(); i++) {
            JSONArray level = levels.optJSONArray(i);
            List<Match> matches = new ArrayList<>();
            // A level that is not an array becomes an empty match list, which keeps the level
            // indexes aligned with the reply.
            for (int j = 0; level != null && j < level.length(); j++) {
                JSONArray match = level.optJSONArray(j);
                // A match entry that is not an array gives a Match with both slots null.
                matches.add(new Match(participantAt(match, 0), participantAt(match, 1)));
            }
            result.levels.add(matches);
        }
        return result;
    }

    private Participant participantAt(JSONArray match, int index) {
        // For org.json, an index past the array's end also counts as null, so a one-element match
        // leaves slot 1 empty.
        if (match == null || match.isNull(index)) {
            return null;
        }
        // An id that is not among the participants gives null, the same as an empty slot.
        return findParticipant(match.optLong(index));
    }

    private Participant findParticipant(long userId) {
        // This is a linear search, and with duplicate ids the first participant in the list is
        // returned.
        for (Participant p : participants) {
            if (p.userId == userId) {
                return p;
            }
        }
        return null;
    }

    private RoundRobinGrid readRoundRobin(JSONArray results, JSONArray scores) {
        // For example, with 3 participants and results [[null,1],[0,null,1]], row 0 becomes
        // null,"1",null and row 1 becomes "0",null,"1"; row 2 stays all null.
        int size = participants.size();
        Object[][] cells = new Object[size][size];
        Object[] totals = new Object[size];
        for (int i = 0; i < size; i++) {
            JSONArray row = results == null ? null : results.optJSONArray(i);
            // Cells beyond the participant count are dropped, and a short row leaves its remaining
            // cells null.
            for (int j = 0; row != null && j < size && j < row.length(); j++) {
                // Numbers are kept as their string form, so 1 becomes "1" and 0.5 becomes "0.5".
                cells[i][j] = row.isNull(j) ? null : row.opt(j).toString();
            }
            if (scores != null && i < scores.length() && !scores.isNull(i)) {
                totals[i] = scores.opt(i).toString();
            }
        }
        // The copy keeps the grid's participant order fixed even if the list returned by
        // getParticipants() is changed later.
        return new RoundRobinGrid(new ArrayList<>(participants), cells, totals);
    }

    @Override
    public int compareTo(Tournament another) {
        // For example, starts of 1000 and 1300 put the first tournament before the second; with
        // equal starts, ids 5 and 7 put id 5 first.
        if (startUnixTime != another.startUnixTime) {
            return startUnixTime < another.startUnixTime ? -1 : 1;
        }
        return Long.compare(tourneyId, another.tourneyId);
    }

    public long getTourneyId() {
        return tourneyId;
    }

    public String getName() {
        return name;
    }

    public Status getStatus() {
        return status;
    }

    public String getStartTime() {
        return startTime;
    }

    /** Seconds from now until the start; negative once started. */
    public int getSecondsUntilStart() {
        // The current time is taken in seconds to match utime; for example, utime 1300 at a
        // current time of 1000 gives 300.
        return (int) (startUnixTime - System.currentTimeMillis() / 1000);
    }

    public PairingType getPairingType() {
        return pairingType;
    }

    public String getTimeControl() {
        return timeControl;
    }

    public String getEntryFee() {
        // Gives the fee's decimal digits, so a missing fee shows as "0".
        return String.valueOf(entryFeeVal);
    }

    public int getEntryFeeVal() {
        return entryFeeVal;
    }

    public String getDescription() {
        return description;
    }

    public String getTournamentDirectorName() {
        return tournamentDirectorName;
    }

    public long getTournamentDirectorId() {
        return tournamentDirectorId;
    }

    public List<Participant> getParticipants() {
        return participants;
    }

    /** The bracket or table; null until the brackets were loaded. */
    public Grid getGrid() {
        return grid;
    }

    public String getRoomHost() {
        return roomHost;
    }

    public int getRoomPort() {
        return roomPort;
    }
}
