package com.syvavex.base.data.network.error

/** A request the server answered with an error: the error body and the HTTP status code. */
class NetworkException(message: String?, val code: Int) : Exception(message)
