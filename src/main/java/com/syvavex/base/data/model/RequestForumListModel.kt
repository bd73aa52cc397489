/*
 * Carries request parameters as nullable Strings defaulting to null, so callers set only the
 * fields a request needs.
 */
package com.syvavex.base.data.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class RequestForumListModel(
    val usr : String? = null,
    val sid : String? = null,
    @SerializedName("do")
    val `do` : String? = null,
    val id : String? = null,
    val skip : String? = null,
    val message : String? = null,
    val topic : String? = null,
    val forum : String? = null,
    val action : String? = null,
    val thread : String? = null,
    @SerializedName("Subject") val subject : String? = null
)
: Serializable
