package com.syvavex.base.ladder.model

import android.graphics.Bitmap

/**
 * AvatarBitmap is the only mutable field, so it can be set after construction while Avatar stays a
 * string.
 */
data class Player(
    val Avatar: String,
    val gid: String,
    val In20: Int,
    val Rank: Int,
    val UserID: String,
    val Usr: String,
    var AvatarBitmap: Bitmap?
)
