/*
 * Declares a suspending request call that takes an endpoint name and optional name-value pairs and
 * returns the reply text.
 */
package com.syvavex.base.ladder.data

interface NetworkIface {
    suspend fun executeRequest(method: String, params: List<Pair<String, String>>? = null): String
}
