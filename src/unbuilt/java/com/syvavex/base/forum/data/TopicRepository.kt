/*
 * Sends forum requests for the current game and session to the same endpoint, "forumapi.plx",
 * through the inherited executeRequest, and logs each raw response. Read calls parse the response
 * text with Gson into a TopicList or ReplyList. Create calls return nothing after logging. User
 * and session are read from the HTTPClient singleton on every call, so whatever values it holds at
 * that moment are sent.
 */
package com.syvavex.base.forum.data

import com.syvavex.base.Game
import com.syvavex.base.forum.model.reply.ReplyList
import com.syvavex.base.forum.model.topic.TopicList
import com.syvavex.base.httpserver.HTTPClient
import com.syvavex.base.ladder.data.BaseNetwork
import com.google.gson.Gson
import com.zenberel.utils.Log

class TopicRepository : BaseNetwork() {

    /**
     * Fetches the game's topics, with the Game singleton's gameId sent as the "id" string.
     */
    suspend fun getTopicList(): TopicList {
        val parameters = listOf(
            "usr" to HTTPClient.getInstance().user,
            "sid" to HTTPClient.getInstance().session,
            "do" to "forum",
            "id" to Game.getInstance().gameId.toString()
        )
        val responseText = executeRequest("forumapi.plx", parameters)
        Log.e("Response: $responseText")
        return Gson().fromJson(responseText, TopicList::class.java)
    }

    /**
     * Sends the same request as getTopicList plus "skip". skipCount is passed through unchanged,
     * so the caller chooses its value.
     */
    suspend fun getNextTopicList(skipCount: String): TopicList {
        val parameters = listOf(
            "usr" to HTTPClient.getInstance().user,
            "sid" to HTTPClient.getInstance().session,
            "do" to "forum",
            "id" to Game.getInstance().gameId.toString(),
            "skip" to skipCount
        )
        val responseText = executeRequest("forumapi.plx", parameters)
        Log.e("Response: $responseText")
        return Gson().fromJson(responseText, TopicList::class.java)
    }

    /**
     * Here the game id goes under "forum" rather than "id", and only this call adds "action". The
     * server's reply is logged but not returned.
     */
    suspend fun createTopic(title: String, message: String) {
        val parameters = listOf(
            "action" to "issue",
            "usr" to HTTPClient.getInstance().user,
            "sid" to HTTPClient.getInstance().session,
            "do" to "thread_add",
            "forum" to Game.getInstance().gameId.toString(),
            "topic" to title,
            "message" to message
        )
        val responseText = executeRequest("forumapi.plx", parameters)
        Log.e("Response: $responseText")
    }

    /**
     * The topic id is sent as "id" with "do" set to "thread", and the result is parsed as a
     * ReplyList.
     */
    suspend fun getReplyList(topicId: String): ReplyList {
        val parameters = listOf(
            "usr" to HTTPClient.getInstance().user,
            "sid" to HTTPClient.getInstance().session,
            "do" to "thread",
            "id" to topicId
        )
        val responseText = executeRequest("forumapi.plx", parameters)
        Log.e("Response: $responseText")
        return Gson().fromJson(responseText, ReplyList::class.java)
    }

    suspend fun createReply(topicId: String, title: String, message: String) {
        // The title is sent under the capitalised key "Subject", and the topic id under "thread".
        val parameters = listOf(
            "usr" to HTTPClient.getInstance().user,
            "sid" to HTTPClient.getInstance().session,
            "do" to "add",
            "thread" to topicId,
            "Subject" to title,
            "message" to message
        )
        val responseText = executeRequest("forumapi.plx", parameters)
        Log.e("Response: $responseText")
    }
}
