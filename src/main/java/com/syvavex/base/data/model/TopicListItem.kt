package com.syvavex.base.data.model

/**
 * Field names match the wire keys as written, and counts, ids and times arrive as Strings that
 * must be parsed before arithmetic or sorting.
 */
data class TopicListItem (
    val ForumID : String,
    val PosterStatus : String,
    val Creator : String,
    val Priority : String,
    val Message : String,
    val CreationTime : String,
    val LastPostTime: String,
    val Opened: String,
    val PostCount: String,
    val ThreadID: String,
    val UserID: String,
    val RepliesCount: String,
    val State: String,
    val Topic: String
)
