package com.syvavex.base.data.model

import com.google.gson.annotations.SerializedName

/**
 * Field names (or their SerializedName) match the wire keys, and counts, ids and times arrive as Strings that
 * must be parsed before arithmetic or sorting.
 */
data class TopicListItem (
    val ForumID : String,
    val PosterStatus : String,
    @SerializedName("Creator") val creator : String,
    @SerializedName("Priority") val priority : String,
    @SerializedName("Message") val message : String,
    @SerializedName("CreationTime") val creationTime : String,
    @SerializedName("LastPostTime") val lastPostTime: String,
    val Opened: String,
    val PostCount: String,
    @SerializedName("ThreadID") val threadID: String,
    val UserID: String,
    @SerializedName("RepliesCount") val repliesCount: String,
    val State: String,
    @SerializedName("Topic") val topic: String
)
