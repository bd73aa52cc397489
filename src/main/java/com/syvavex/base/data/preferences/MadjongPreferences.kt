/*
 * Stores a single game projection string in the shared preference file. Readers pass their own
 * fallback, which is returned until something is saved.
 */
package com.syvavex.base.data.preferences

class MadjongPreferences : BasePreference() {
    companion object {
        private const val PREFERENCE_KEY_GAME_PROJECTION = "PREFERENCE_KEY_GAME_PROJECTION"
        val instance: MadjongPreferences by lazy {
            MadjongPreferences()
        }
    }

    fun getKeyGameProjection(defaultString: String): String = getString(PREFERENCE_KEY_GAME_PROJECTION, defaultString)

    fun setKeyGameProjection(value: String) = saveString(PREFERENCE_KEY_GAME_PROJECTION, value)
}
