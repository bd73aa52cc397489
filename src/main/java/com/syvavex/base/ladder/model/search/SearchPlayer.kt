/*
 * Gson reads GameID under its own property name, as it has no annotation.
 */
package com.syvavex.base.ladder.model.search

import com.google.gson.annotations.SerializedName

data class SearchPlayer(
    var GameID: String,
    @SerializedName("UserID") var userID: String,
    @SerializedName("Usr") var usr: String
)
