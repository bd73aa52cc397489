/*
 * Builds forum requests for the network layer. Each public method fills a RequestForumListModel
 * with the current user and session from the HTTPClient singleton, plus a mode string. It then
 * hands the model, with an action key, to the topic or reply interactor. The result comes back
 * through the caller's callback, either as data or as a Throwable.
 */
package com.syvavex.base.forum.presentation

import com.syvavex.base.Game
import com.syvavex.base.data.model.ReplyList
import com.syvavex.base.data.model.RequestForumListModel
import com.syvavex.base.data.model.TopicList
import com.syvavex.base.data.network.NetworkClient
import com.syvavex.base.data.network.interactors.ReplyInteractor
import com.syvavex.base.data.network.interactors.TopicInteractor
import com.syvavex.base.httpserver.HTTPClient
import com.syvavex.base.ladder.data.BaseNetwork

class TopicPresenter: BaseNetwork() {
    /**
     * Fetched once per presenter; both interactors below share this same api object.
     */
    private val api = NetworkClient.getInstance().getApi()

    private val topicInteractor = TopicInteractor(api)
    private val replyInteractor = ReplyInteractor(api)

    /**
     * skipCount is passed through unchanged as the fifth argument, after the current game's id,
     * which is read from Game when the call is made.
     */
    fun getTopicList(skipCount: String, callback: (TopicList?, Throwable?) -> Unit){
        topicInteractor.execute("GET_LIST_TOPIC", RequestForumListModel(HTTPClient.getInstance().user,
            HTTPClient.getInstance().session,
            "forum",
            Game.getInstance().gameId.toString(),
            skipCount), callback = callback)
    }

    /**
     * Uses the "thread" mode and puts the topic id in the fourth position, the slot that
     * getTopicList fills with the game id; the fifth is null because no skip count is sent.
     */
    fun getReplyList(topicId : String, callback: (ReplyList?, Throwable?) -> Unit){
        replyInteractor.execute("GET_LIST_REPLY", RequestForumListModel(HTTPClient.getInstance().user,
            HTTPClient.getInstance().session,
            "thread",
            topicId,
            null), callback = callback)
    }

    /**
     * Argument order matters here: message is passed before title, followed by the game id and the
     * fixed value "issue".
     */
    fun createTopic(title: String, message : String, callback: (TopicList?, Throwable?) -> Unit){
        topicInteractor.execute("CREATE_TOPIC",
            RequestForumListModel(HTTPClient.getInstance().user,
                HTTPClient.getInstance().session,
                "thread_add",
                null,
                null,
                message,
                title,
                Game.getInstance().gameId.toString(),
                "issue"),
            callback = callback)
    }

    /**
     * Unlike createTopic, the title goes last, after the topic id, and the game-id slot is left
     * null.
     */
    fun createReply(topicId : String, title: String, message : String, callback: (ReplyList?, Throwable?) -> Unit){
        replyInteractor.execute("CREATE_REPLY", RequestForumListModel(HTTPClient.getInstance().user,
            HTTPClient.getInstance().session,
            "add",
            null,
            null,
            message,
            null,
            null,
            null,
            topicId,
            title), callback = callback)
    }
}
