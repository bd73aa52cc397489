/*
 * Holds user and guest session values in the shared preference file: login name, recommender name,
 * an auth flag, a guest game counter and a welcome-guest dialog flag. Strings read empty and the
 * counter reads zero when never saved.
 */
package com.syvavex.base.data.preferences

class UserPreference : BasePreference() {

    companion object {
        private const val LOGIN_USERNAME = "LOGIN_USERNAME"
        private const val RECOMMENDER_NAME = "RECOMMENDER_NAME"
        private const val SUCCESSFUL_AUTH = "SUCCESSFUL_AUTH"
        private const val KEY_GUEST_GAME_COUNT = "KEY_GUEST_GAME_COUNT"
        private const val KEY_SHOW_WELCOM_GUEST = "KEY_SHOW_WELCOM_GUEST"

        @get:JvmName("instance")
        val instance: UserPreference by lazy {
            UserPreference()
        }

        fun getInstance() = instance
    }

    /**
     * Reads 0 until first saved. Callers change it by reading, adjusting and assigning the whole
     * value.
     */
    var guestGameCount: Int
        get() = getInt(KEY_GUEST_GAME_COUNT)

        set(count) {
            saveInt(KEY_GUEST_GAME_COUNT, count)
        }

    /**
     * Defaults to true, so the dialog is wanted until false is saved.
     */
    fun getIsNeedShowWelcomeGuestDialog():Boolean {
        return getBoolean(KEY_SHOW_WELCOM_GUEST, true)
    }

    fun setIsNeedShowWelcomeGuestDialog(isNeed:Boolean) {
        saveBoolean(KEY_SHOW_WELCOM_GUEST, isNeed)
    }

    var userName: String
        get() = getString(LOGIN_USERNAME)
        set(userName) = saveString(LOGIN_USERNAME, userName)

    var successfulAuth: Boolean
        get() = getBoolean(SUCCESSFUL_AUTH, false)
        set(value) {
            saveBoolean(SUCCESSFUL_AUTH, value)
        }

    var recommenderName: String
        get() = getString(RECOMMENDER_NAME)
        set(name) = saveString(RECOMMENDER_NAME, name)
}
