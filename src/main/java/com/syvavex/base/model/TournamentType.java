package com.syvavex.base.model;

/** Which list of tournaments the tournaments screen shows. */
public enum TournamentType {
    /**
     * Activities receive the ordinal as an intent extra, so the order of the constants matters.
     */
    CRIBBAGE_REGULAR,
    CRIBBAGE_ACC
}
