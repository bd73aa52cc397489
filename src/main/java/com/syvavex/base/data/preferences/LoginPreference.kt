/*
 * Login values are properties over the shared preference file, and each accessor reads or writes
 * exactly one key.
 */
package com.syvavex.base.data.preferences

class LoginPreference : BasePreference() {

    companion object {
        private const val FIRST_LAUNCH = "FIRST_LAUNCH"
        private const val ENCODE_TOUCH_ID = "ENCODE_TOUCH_ID"
        private const val LOGIN_TOUCH_ID = "LOGIN_TOUCH_ID"
        private const val LOGIN_WITH_SOCIAL = "loginWithSocial"
        /**
         * JvmName names the Java getter instance so it does not clash with getInstance. Both
         * return the same lazily created object.
         */
        @get:JvmName("instance")
        val instance: LoginPreference by lazy {
            LoginPreference()
        }

        fun getInstance() = instance
    }

    /**
     * Defaults to true, so a fresh install counts as a first launch until false is saved.
     */
    var firstLaunch: Boolean
        get() = getBoolean(FIRST_LAUNCH, true)
        set(isFirstLaunch) {
            saveBoolean(FIRST_LAUNCH, isFirstLaunch)
        }

    var encodeTouchID: String
        get() = getString(ENCODE_TOUCH_ID)
        set(value) = saveString(ENCODE_TOUCH_ID, value)

    var isLoginWithSocial: Boolean
        @JvmName("getIsLoginWithSocial") get() = getBoolean(LOGIN_WITH_SOCIAL)
        @JvmName("setIsLoginWithSocial") set(value) = saveBoolean(LOGIN_WITH_SOCIAL, value)

    /**
     * Stored under the LOGIN_TOUCH_ID key, and reads as an empty string when unset.
     */
    var loginName: String
        get() = getString(LOGIN_TOUCH_ID)
        set(value) = saveString(LOGIN_TOUCH_ID, value)

}
