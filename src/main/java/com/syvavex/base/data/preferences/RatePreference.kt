/*
 * Keeps one show-rate flag per name by appending the name to KEY_SHOW_RATE, so name "x" uses key
 * "KEY_SHOW_RATEx". Flags that were never saved read false.
 */
package com.syvavex.base.data.preferences

class RatePreference : BasePreference() {
    companion object {
        private const val KEY_SHOW_RATE = "KEY_SHOW_RATE"
        val instance: RatePreference by lazy {
            RatePreference()
        }
    }

    fun getIsNeedShowRate(name: String): Boolean {
        return getBoolean(KEY_SHOW_RATE + name)
    }

    fun setIsNeedShowRate(isNeed: Boolean, name: String) {
        saveBoolean(KEY_SHOW_RATE + name, isNeed)
    }
}
