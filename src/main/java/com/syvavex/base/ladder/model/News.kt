/*
 * One news item read by Gson, where each unannotated property reads the JSON key spelled exactly
 * like its name.
 */
package com.syvavex.base.ladder.model

import com.google.gson.annotations.SerializedName

data class News(
    val GameId: Int,
    @SerializedName("News") val news: String,
    val NewsType: Int,
    val NewsID: String,
    @SerializedName("NewsTime") val newsTime: String
)
