package com.syvavex.base.data.model

/**
 * Every field is a String, including ids and times, so numeric or date comparisons need explicit
 * parsing first.
 */
data class ReplyListItem(
    val PostID : String,
    val State : String,
    val Subject : String,
    val ThreadID : String,
    val PostTime : String,
    val Message : String,
    val Opened : String,
    val Poster : String,
    val Priority : String,
    val MODERATOR : String,
    val UserID : String
)
