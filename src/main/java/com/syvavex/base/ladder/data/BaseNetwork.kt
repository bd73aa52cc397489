/*
 * Sends GET and POST requests to one fixed CGI base URL for subclasses implementing NetworkIface.
 * Both paths build the query string with buildParams and do their blocking I/O inside withContext
 * on Dispatchers.Default. executeRequest returns the response body as text. executePostRequest
 * sends form fields through the shared Apache client and returns the buffered response.
 */
package com.syvavex.base.ladder.data

import com.zenberel.utils.SharedHTTPClient
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.http.HttpResponse
import org.apache.http.client.entity.UrlEncodedFormEntity
import org.apache.http.client.methods.HttpPost
import org.apache.http.entity.BufferedHttpEntity
import org.apache.http.message.BasicNameValuePair

abstract class BaseNetwork : NetworkIface {

    companion object {
        const val BASE_URL = "https://www.syvavex.com/cgi-bin/"
    }

    // Query string always starts with "json=1", followed by the given params.
    protected fun buildParams(params: List<Pair<String, String>>): String {
        val stringBuilder = StringBuilder()
        stringBuilder.append("?")
        stringBuilder.append("json=1&")
        // Keys are appended unencoded and values are URL-encoded, so [("q","a b")] gives
        // "?json=1&q=a+b"; an empty list leaves "?json=1&".
        params.forEachIndexed { index, pair ->
            stringBuilder.append("${pair.first}=${URLEncoder.encode(pair.second, "UTF-8")}")
            // The ampersand goes only between entries, never after the last one.
            if (index < params.size - 1) {
                stringBuilder.append("&")
            }
        }
        return stringBuilder.toString()
    }

    /**
     * A null fields list posts an empty form body, and params still go in the query string.
     */
    suspend fun executePostRequest(method: String, params: List<Pair<String, String>>, fields: List<BasicNameValuePair>? = null): HttpResponse {
        val coroutine = CoroutineScope(Dispatchers.Default)

        // The request runs on the Default dispatcher.
        return withContext(coroutine.coroutineContext) {
            val url = "${BASE_URL}$method${buildParams(params)}"

            val post = HttpPost(url).apply {
                entity = UrlEncodedFormEntity(fields ?: emptyList())
                addHeader("content-type", "application/x-www-form-urlencoded")
            }

            val client = SharedHTTPClient.getSharedClient()
            // The body is read in full here, so the connection goes back to the pool even when the
            // caller leaves the response unread.
            return@withContext client.execute(post).apply { entity?.let { entity = BufferedHttpEntity(it) } }
        }
    }

    override suspend fun executeRequest(method: String, params: List<Pair<String, String>>?): String {
        val coroutine = CoroutineScope(Dispatchers.Default)

        return withContext(coroutine.coroutineContext) {
            // Null params are treated as an empty list, so the URL still ends in "?json=1&".
            val url = "${BASE_URL}$method${buildParams(params ?: emptyList())}"
            val word = URL(url).readText()
            // The whole body is printed to standard output before it is returned.
            println(word)
            return@withContext word
        }
    }
}
