/*
 * Stores the cipher IV string under one key in the shared AppPreference file. It reads as an empty
 * string until a value is saved.
 */
package com.syvavex.base.data.preferences

class BiometricPreferences : BasePreference() {

    companion object {
        private const val CIPHER_IV = "CIPHER_IV"

        val instanse: BiometricPreferences by lazy {
            BiometricPreferences()
        }
    }

    var cipherIV: String
        get() = getString(CIPHER_IV)
        set(cipherIV) = saveString(CIPHER_IV, cipherIV)
}
