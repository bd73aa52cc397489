/*
 * Runs a Retrofit call that a subclass assigned and reports it through one callback as a
 * body-or-error pair. If no call was assigned, nothing is enqueued and the callback never fires.
 */
package com.syvavex.base.data.network.interactors

import com.syvavex.base.data.network.error.NetworkException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

abstract class BaseInteractor<T> {

  protected var call: Call<T>? = null

  open fun execute(callback: (response: T?, error: Throwable?) -> Unit) {
    call?.enqueue(object : Callback<T> {
      override fun onResponse(call: Call<T>?, response: Response<T>?) {

        if (response?.isSuccessful == true) {
          callback(response.body(), null)
        } else {
          // A non-2xx status becomes a NetworkException that carries the error body text, with the
          // code defaulting to 0 when there is no response.
          val error = NetworkException(response?.errorBody()?.string(), response?.code()?: 0)
          callback(null, error)
        }
      }

      override fun onFailure(call: Call<T>?, t: Throwable?) {
        // cancelled requests are not reported to the caller
        if (call?.isCanceled == true) {
          return
        }
        callback(null, t)
      }
    })
  }

  /**
   * A cancelled call ends in onFailure, where the isCanceled check keeps the callback from
   * running.
   */
  fun unsubscribe() {
    call?.cancel()
  }
}
