/*
 * Says whether a challenge may be created, with a message; either value may be null.
 */
package com.syvavex.base.ladder.model.challenge

data class ChallengeCanCreate(val canchallenge:Int?, val message:String?)
