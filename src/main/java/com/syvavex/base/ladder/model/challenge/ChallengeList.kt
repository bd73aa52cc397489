/*
 * Wraps the challenge items; the list itself may be null, not just empty.
 */
package com.syvavex.base.ladder.model.challenge

data class ChallengeList(val challenges:List<ChallengeListItem>?)
