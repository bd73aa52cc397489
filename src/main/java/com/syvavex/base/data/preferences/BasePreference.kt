package com.syvavex.base.data.preferences

import android.content.Context
import com.syvavex.base.BaseApplication

open class BasePreference {

    /**
     * Every subclass opens this same "AppPreference" file, so keys from all preference classes
     * share one namespace and must not collide.
     */
    private val preference =
        BaseApplication.instance.getSharedPreferences(
            "AppPreference",
            Context.MODE_PRIVATE
        )

    fun saveBoolean(key: String, value: Boolean) {
        // apply() writes to disk asynchronously; the in-memory value is visible to the next read
        // right away.
        preference.edit().putBoolean(key, value).apply()
    }

    fun getBoolean(key: String, defaultValue: Boolean = false): Boolean {
        return preference.getBoolean(key, defaultValue)
    }

    fun saveString(key: String, value: String) {
        preference.edit().putString(key, value).apply()
    }

    /**
     * This function return can't be null, because null by default convert to "" and return it.
     */
    fun getString(key: String): String {
        return preference.getString(key, "") ?: ""
    }

    /**
     * This function return can't be null, because null by default convert to "" and return it.
     */
    fun getString(key: String, defaultValue: String): String {
        // A stored null is returned as "" rather than defaultValue.
        return preference.getString(key, defaultValue) ?: ""
    }

    fun saveInt(key: String, value: Int) {
        preference.edit().putInt(key, value).apply()
    }

    fun getInt(key: String): Int {
        // A missing key reads as 0, the same as a stored 0.
        return preference.getInt(key, 0)
    }

    /**
     * Removes any key regardless of its type, not only strings.
     */
    fun removeString(key: String) {
        preference.edit().remove(key).apply()
    }
}
