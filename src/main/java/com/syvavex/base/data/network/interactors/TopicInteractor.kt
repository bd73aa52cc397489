/*
 * Chooses the topic endpoint from an action string, builds the call from the request model and
 * delegates to the base execute. A null apiService leaves call null, so nothing runs.
 */
package com.syvavex.base.data.network.interactors

import com.syvavex.base.data.model.RequestForumListModel
import com.syvavex.base.data.model.TopicList
import com.syvavex.base.data.network.ApiService

class TopicInteractor(private val apiService: ApiService?) : BaseInteractor<TopicList>() {

  companion object {
    const val GET_LIST_TOPIC = "GET_LIST_TOPIC"
    const val CREATE_TOPIC = "CREATE_TOPIC"
  }

  fun execute(
          action: String,
          model: RequestForumListModel,
          callback: (response: TopicList?, error: Throwable?) -> Unit
  ) {
    // An action that matches neither constant leaves the previous call in place.
    when (action) {
      GET_LIST_TOPIC -> {
        // Paging uses skip, which must be non-null like every other argument, or !! throws.
        call = apiService?.getTopicList(
                model.usr!!,
                model.sid!!,
                model.`do`!!,
                model.id!!,
                model.skip!!

        )
      }

      CREATE_TOPIC -> {
        // The model supplies both do and action, which are sent as separate query parameters.
        call = apiService?.createTopic(
                model.usr!!,
                model.sid!!,
                model.`do`!!,
                model.message!!,
                model.topic!!,
                model.forum!!,
                model.action!!
        )
      }
    }
    super.execute(callback)
  }
}
