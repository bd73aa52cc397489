/*
 * A player entry read from JSON by Gson, with an optional avatar image alongside.
 */
package com.syvavex.base.ladder.model

import android.graphics.Bitmap
import com.google.gson.annotations.SerializedName

/**
 * AvatarBitmap is a nullable var, so it can be assigned after the object is built.
 */
data class Player(
    @SerializedName("Avatar") val avatar: String,
    val gid: String,
    val In20: Int,
    @SerializedName("Rank") val rank: Int,
    @SerializedName("UserID") val userID: String,
    @SerializedName("Usr") val usr: String,
    var AvatarBitmap: Bitmap?
)
