package com.syvavex.base.ladder.model.challenge

/**
 * All fields, including MessageTime, are plain strings with no parsing or validation here.
 */
data class TalksItem(val FromID: String, val FromName: String, val MessageText: String, val MessageTime: String)
