/*
 * Describes one post in a thread; SerializedName maps capitalized wire keys to lowercase
 * properties, other fields keep the key as their name, and every value arrives as a String.
 */
package com.syvavex.base.data.model

import com.google.gson.annotations.SerializedName

data class ReplyListItem(
    val PostID : String,
    val State : String,
    @SerializedName("Subject") val subject : String,
    val ThreadID : String,
    @SerializedName("PostTime") val postTime : String,
    @SerializedName("Message") val message : String,
    val Opened : String,
    @SerializedName("Poster") val poster : String,
    @SerializedName("Priority") val priority : String,
    val MODERATOR : String,
    val UserID : String
)
