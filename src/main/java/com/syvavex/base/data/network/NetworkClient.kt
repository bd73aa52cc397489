/*
 * Exposes one lazily created process-wide client whose ApiService exists only after create() has
 * run. Until then getApi returns null, and each later create call replaces the service with a
 * newly built OkHttp and Retrofit stack that uses Gson for JSON bodies.
 */
package com.syvavex.base.data.network

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class NetworkClient {
    private var service: ApiService? = null

    companion object {
        const val BASE_URL = "https://www.boardgames.example/cgi-bin/"
        /**
         * The JvmName gives Java callers a getter named instance, alongside the explicit
         * getInstance.
         */
        @get:JvmName("instance")
        val instance: NetworkClient by lazy { NetworkClient() }

        fun getInstance() = instance
    }

    fun create () {
        val logging = HttpLoggingInterceptor()
        // Any level above NONE logs full request URLs, including usr and sid query values.
        logging.level = HttpLoggingInterceptor.Level.NONE
        val httpClient = OkHttpClient.Builder().addInterceptor(logging).build()

        val retrofit = Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        // This is the only place service is assigned.
        service = retrofit.create(ApiService::class.java)
    }

    fun getApi(): ApiService? {
        return service
    }
}
