package com.syvavex.base.data.preferences

class UserPreference : BasePreference() {

    companion object {
        private const val LOGIN_USERNAME = "LOGIN_USERNAME"
        private const val RECOMMENDER_NAME = "RECOMMENDER_NAME"
        private const val SUCCESSFUL_AUTH = "SUCCESSFUL_AUTH"
        private const val KEY_GUEST_GAME_COUNT = "KEY_GUEST_GAME_COUNT"
        private const val KEY_SHOW_WELCOM_GUEST = "KEY_SHOW_WELCOM_GUEST"

        val instance: UserPreference by lazy {
            UserPreference()
        }
    }

    /**
     * Returns 0 before any count has been saved.
     */
    fun getGuestGameCount():Int {
        return getInt(KEY_GUEST_GAME_COUNT)
    }

    /**
     * Stores the given total as is; callers read, change and write it back, so two writers at once
     * can lose an update.
     */
    fun setGuestGameCount(count:Int) {
        saveInt(KEY_GUEST_GAME_COUNT, count)
    }

    fun getIsNeedShowWelcomeGuestDialog():Boolean {
        // Defaults to true, so the dialog is shown until false is saved.
        return getBoolean(KEY_SHOW_WELCOM_GUEST, true)
    }

    fun setIsNeedShowWelcomeGuestDialog(isNeed:Boolean) {
        saveBoolean(KEY_SHOW_WELCOM_GUEST, isNeed)
    }

    /**
     * Returns "" when no user name has been saved.
     */
    fun getUserName(): String = getString(LOGIN_USERNAME)

    fun setUserName(userName: String) = saveString(LOGIN_USERNAME, userName)

    fun getSuccessfulAuth(): Boolean = getBoolean(SUCCESSFUL_AUTH, false)

    fun setSuccessfulAuth(value:Boolean) {
        saveBoolean(SUCCESSFUL_AUTH, value)
    }

    fun getRecommenderName(): String = getString(RECOMMENDER_NAME)

    fun setRecommenderName(name: String) = saveString(RECOMMENDER_NAME, name)
}
