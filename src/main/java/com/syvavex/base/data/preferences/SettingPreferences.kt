/*
 * Maps app and game settings to Boolean properties in the shared preference file. Each getter
 * reads its own key with its own default, and each setter writes through saveBoolean, which uses
 * apply. Four settings default to true and the other nine to false. The key strings are what gets
 * persisted, so renaming one makes previously saved values unreachable.
 */
package com.syvavex.base.data.preferences

class SettingPreferences : BasePreference() {

    companion object {
        private const val KEY_DISALLOW_CHAT_MESSAGES = "disallowChatMessagesPref"
        /**
         * The constant's name differs from its stored string, which matches the
         * disallowFloatingChatMessagesPref property.
         */
        private const val KEY_FLOAT_CHAT_MESSAGES = "disallowFloatingChatMessagesPref"
        private const val KEY_SHOW_NOTIFICATION = "showNotification"
        private const val KEY_ALLOW_UNDO = "allowUndo"
        private const val KEY_IS_MUSIC_ON = "is_music_on"
        private const val KEY_USE_FINGERPRINT = "useFingerprintPref"
        private const val KEY_MY_HOME = "myHomePref"
        private const val KEY_SINGLE_CLICK_MOVE = "singleClickMovePref"
        private const val KEY_EMAIL_TICKET_GAMES = "emailTicketGames"
        private const val KEY_AUTO_ROLL = "autoRoll"
        private const val KEY_DONT_MARK_MELD = "dontMarkMeld"
        private const val KEY_DONT_SHOW_ARROW = "dontShowArrow"
        private const val KEY_SELECTS_ALL_MELDS = "selectsAllMelds"

        /**
         * JvmName names the Java getter instance, avoiding a clash with getInstance, which returns
         * the same lazy singleton.
         */
        @get:JvmName("instance")
        val instance: SettingPreferences by lazy {
            SettingPreferences()
        }

        fun getInstance() = instance
    }

    /**
     * Reads false when never saved, so chat messages are allowed by default.
     */
    var disallowChatMessagesPref: Boolean
        get() = getBoolean(KEY_DISALLOW_CHAT_MESSAGES, false)
        set(value) = saveBoolean(KEY_DISALLOW_CHAT_MESSAGES, value)

    var disallowFloatingChatMessagesPref: Boolean
        get() = getBoolean(KEY_FLOAT_CHAT_MESSAGES, false)
        set(value) = saveBoolean(KEY_FLOAT_CHAT_MESSAGES, value)

    /**
     * Defaults to true, so notifications stay on until the user saves false.
     */
    var showNotification: Boolean
        get() = getBoolean(KEY_SHOW_NOTIFICATION, true)
        set(value) = saveBoolean(KEY_SHOW_NOTIFICATION, value)

    var allowUndo: Boolean
        get() = getBoolean(KEY_ALLOW_UNDO, true)
        set(value) = saveBoolean(KEY_ALLOW_UNDO, value)

    /**
     * JvmName keeps Java accessors as getIsMusicOn and setIsMusicOn instead of the is-prefixed
     * names Kotlin would otherwise generate.
     */
    var isMusicOn: Boolean
        @JvmName("getIsMusicOn") get() = getBoolean(KEY_IS_MUSIC_ON, true)
        @JvmName("setIsMusicOn") set(value) = saveBoolean(KEY_IS_MUSIC_ON, value)

    var useFingerprint: Boolean
        get() = getBoolean(KEY_USE_FINGERPRINT, false)
        set(value) = saveBoolean(KEY_USE_FINGERPRINT, value)

    var isMyHome: Boolean
        @JvmName("getIsMyHome") get() = getBoolean(KEY_MY_HOME, false)
        @JvmName("setIsMyHome") set(value) = saveBoolean(KEY_MY_HOME, value)

    /**
     * One of the four settings that default to true.
     */
    var singleClickMove: Boolean
        get() = getBoolean(KEY_SINGLE_CLICK_MOVE, true)
        set(value) = saveBoolean(KEY_SINGLE_CLICK_MOVE, value)

    var emailTicketGames: Boolean
        get() = getBoolean(KEY_EMAIL_TICKET_GAMES, false)
        set(value) = saveBoolean(KEY_EMAIL_TICKET_GAMES, value)

    var autoRoll: Boolean
        get() = getBoolean(KEY_AUTO_ROLL, false)
        set(value) = saveBoolean(KEY_AUTO_ROLL, value)

    var dontMarkMeld: Boolean
        get() = getBoolean(KEY_DONT_MARK_MELD, false)
        set(value) = saveBoolean(KEY_DONT_MARK_MELD, value)

    var dontShowArrow: Boolean
        get() = getBoolean(KEY_DONT_SHOW_ARROW, false)
        set(value) = saveBoolean(KEY_DONT_SHOW_ARROW, value)

    var selectsAllMelds: Boolean
        get() = getBoolean(KEY_SELECTS_ALL_MELDS, false)
        set(value) = saveBoolean(KEY_SELECTS_ALL_MELDS, value)
}
