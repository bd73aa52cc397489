/*
 * Holds a forum's name, cantpost flag and nullable list of thread items.
 */
package com.syvavex.base.data.model

data class TopicList(
    val name : String,
    val cantpost : String,
    val threads : List<TopicListItem>?
)
