/*
 * Holds one chat message: sender ID, sender name, text and time, each a string read from a
 * capitalised JSON key.
 */
package com.syvavex.base.ladder.model.challenge

import com.google.gson.annotations.SerializedName

data class TalksItem(@SerializedName("FromID") val fromID: String, @SerializedName("FromName") val fromName: String, @SerializedName("MessageText") val messageText: String, @SerializedName("MessageTime") val messageTime: String)
