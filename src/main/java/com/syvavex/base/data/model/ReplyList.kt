/*
 * Pairs a thread's header item with a nullable list of its posts.
 */
package com.syvavex.base.data.model

data class ReplyList (
    val thread : TopicListItem,
    val name : String,
    val cantpost : String,
    val posts : List<ReplyListItem>?
)
