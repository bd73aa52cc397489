/*
 * Holds a challenge's chat state and its messages; all fields are strings except talks, a list of
 * TalksItem.
 */
package com.syvavex.base.ladder.model.challenge

data class ChallengeChat(val expirationtime: String,
                         val meettime: String,
                         val canwithdraw: String,
                         val statelong: String,
                         val talks: List<TalksItem>,
                         val canwrite: String)
