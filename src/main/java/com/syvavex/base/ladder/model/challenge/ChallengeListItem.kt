/*
 * Describes one challenge in a list, with most fields read from capitalised JSON keys.
 */
package com.syvavex.base.ladder.model.challenge

import android.graphics.Bitmap
import com.google.gson.annotations.SerializedName

data class ChallengeListItem(@SerializedName("Issuer") val issuer: String,
                         @SerializedName("IssuerName") val issuerName: String,
                         @SerializedName("ExpirationTime") val expirationTime: String,
                         @SerializedName("State") val state: String,
                         @SerializedName("RecipientName") val recipientName: String,
                         var avatar: Bitmap?,
                         @SerializedName("ChallengeID") val challengeID:String)
