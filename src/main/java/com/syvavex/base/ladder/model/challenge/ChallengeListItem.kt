package com.syvavex.base.ladder.model.challenge

import android.graphics.Bitmap

/**
 * Only avatar is mutable and nullable, so it can be filled in after the item is built; every other
 * field is fixed at construction.
 */
data class ChallengeListItem(val Issuer: String,
                         val IssuerName: String,
                         val ExpirationTime: String,
                         val State: String,
                         val RecipientName: String,
                         var avatar: Bitmap?,
                         val ChallengeID:String)
