/*
 * Chooses the reply endpoint from an action string and fills its arguments from the request model.
 * It then delegates to the base execute, which enqueues the call. When apiService is null, call
 * becomes null, so no request is made and the callback is never invoked.
 */
package com.syvavex.base.data.network.interactors

import com.syvavex.base.data.model.ReplyList
import com.syvavex.base.data.model.RequestForumListModel
import com.syvavex.base.data.network.ApiService

class ReplyInteractor(private val apiService: ApiService?) : BaseInteractor<ReplyList>() {

  companion object {
    const val GET_LIST_REPLY = "GET_LIST_REPLY"
    const val CREATE_REPLY = "CREATE_REPLY"

  }

  fun execute(
          action: String,
          model: RequestForumListModel,
          callback: (response: ReplyList?, error: Throwable?) -> Unit
  ) {
    // An action that matches neither constant leaves call unchanged before super.execute runs.
    when (action) {
      GET_LIST_REPLY -> {
        // Any required model field that is null throws NullPointerException here, before a request
        // is built.
        call = apiService?.getReplyList(model.usr!!, model.sid!!, model.`do`!!, model.id!!)
      }
      CREATE_REPLY -> {
        call = apiService?.createReply(
                model.usr!!,
                model.sid!!,
                model.`do`!!,
                model.message!!,
                model.thread!!,
                model.subject!!
        )
      }

    }
    super.execute(callback)
  }
}
