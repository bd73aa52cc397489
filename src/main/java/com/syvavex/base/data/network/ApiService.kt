/*
 * Declares Retrofit GET endpoints on one forum script path, each fixing json=1 and passing the
 * session, the action and any content as query parameters. Topic calls decode into TopicList and
 * reply calls into ReplyList. Each method returns an unexecuted Call that the caller must enqueue
 * or execute.
 */
package com.syvavex.base.data.network

import com.syvavex.base.data.model.ReplyList
import com.syvavex.base.data.model.TopicList
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface ApiService {

  @GET("forumapi.plx?json=1")
  fun getTopicList(
          @Query("usr") usr: String,
          @Query("sid") sid: String,
          @Query("do") doAction: String,
          @Query("id") id: String,
          @Query("skip") skip: String
  ): Call<TopicList>

  @GET("forumapi.plx?json=1")
  fun createTopic(
          @Query("usr") usr: String,
          @Query("sid") sid: String,
          @Query("do") doAction: String,
          @Query("message") message: String,
          @Query("topic") topic: String,
          @Query("forum") forum: String,
          @Query("action") action: String
  ): Call<TopicList>

  @GET("forumapi.plx?json=1")
  fun getReplyList(
          @Query("usr") usr: String,
          @Query("sid") sid: String,
          @Query("do") doAction: String,
          @Query("id") id: String
  ): Call<ReplyList>

  /**
   * The reply subject is sent under the capitalised Subject key, while the other parameters use
   * lowercase names.
   */
  @GET("forumapi.plx?json=1")
  fun createReply(
          @Query("usr") usr: String,
          @Query("sid") sid: String,
          @Query("do") doAction: String,
          @Query("message") message: String,
          @Query("thread") thread: String,
          @Query("Subject") title: String

  ): Call<ReplyList>
}
