/*
 * Sends the same named events to both Firebase Analytics and Amplitude. Amplitude is configured
 * once in the constructor, and Firebase is obtained through getInstance. Callers use one of the
 * two logEvent overloads, which pass the event to private helpers for each backend, or set a user
 * ID that only Firebase receives. The companion passes the constructor to SingletonHolderUtils,
 * with the Application as its argument.
 */
package com.syvavex.base.domain.managers

import android.app.Application
import android.os.Bundle
import com.amplitude.api.Amplitude
import com.amplitude.api.AmplitudeClient
import com.syvavex.base.BaseApplication
import com.syvavex.base.utils.SingletonHolderUtils
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.HashMap
import org.json.JSONObject

class AnalyticsManager(application: Application) {

    /**
     * The context comes from BaseApplication.getInstance(), not from the constructor argument;
     * that argument is used only to enable foreground tracking below.
     */
    private val context: BaseApplication = BaseApplication.getInstance()
    private val firebaseAnalytics: FirebaseAnalytics? = FirebaseAnalytics.getInstance(context)
    private val amplitudeAnalytics: AmplitudeClient?

    companion object : SingletonHolderUtils<AnalyticsManager, Application>(::AnalyticsManager)

    /**
     * Each call in the chain returns the client, so amplitudeAnalytics holds the configured
     * instance; initialize reads its key from the application.
     */
    init {
        amplitudeAnalytics = Amplitude.getInstance()
            .initialize(context, context.amplitudeKey)
            .enableForegroundTracking(application)
            .trackSessionEvents(true)
    }

    /**
     * Copies each entry into a Bundle for Firebase and a JSONObject for Amplitude in one pass, and
     * sends only after every entry has been mapped. A value of any other type, such as a Kotlin
     * Double like 2.5, makes the loop throw; the catch prints the error and neither backend
     * receives the event.
     */
    fun logEvent(eventName: String, params: HashMap<String, Any>) {
        try {
            val paramsJSON = JSONObject()
            val paramsBundle = Bundle()
            params.keys.forEach { key ->
                val currentValue = params[key]
                when (currentValue) {
                    is String -> {
                        paramsBundle.putString(key, currentValue)
                        paramsJSON.put(key, currentValue)
                    }
                    is Int -> {
                        paramsBundle.putInt(key, currentValue)
                        paramsJSON.put(key, currentValue)
                    }
                    is Float -> {
                        paramsBundle.putFloat(key, currentValue)
                        paramsJSON.put(key, currentValue)
                    }
                    is Boolean -> {
                        paramsBundle.putBoolean(key, currentValue)
                        paramsJSON.put(key, currentValue)
                    }
                    is Long -> {
                        paramsBundle.putLong(key, currentValue)
                        paramsJSON.put(key, currentValue)
                    }
                    else -> {
                        throw Exception("Can't map property for key $key")
                    }
                }
            }

            logFirebaseEvent(eventName, paramsBundle)
            logAmplitudeEvent(eventName, paramsJSON)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun logFirebaseEvent(eventName : String){
        firebaseAnalytics?.logEvent(eventName, Bundle())
    }

    private fun logFirebaseEvent(eventName: String, params: Bundle){
        firebaseAnalytics?.logEvent(eventName, params)
    }

    /**
     * Firebase receives an empty Bundle, and Amplitude receives the event with no properties.
     */
    fun logEvent(eventName: String){
        logFirebaseEvent(eventName)
        logAmplitudeEvent(eventName)
    }

    private fun logAmplitudeEvent(eventName : String) {
        amplitudeAnalytics?.logEvent(eventName)
    }

    private fun logAmplitudeEvent(eventName: String, params: JSONObject?) {
        amplitudeAnalytics?.logEvent(eventName, params)
    }

    fun setUserIdFirebase(userId: String) {
        firebaseAnalytics?.setUserId(userId)
    }
}
