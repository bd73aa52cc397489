/*
 * Turns strings into Base64 RSA ciphertext and back through a Cryptore that is built on first use.
 * Both methods catch any exception, log it, show its message in a toast and return an empty
 * string, so a failure looks like an empty result.
 */
package com.syvavex.base.utils.cryptore

import android.annotation.SuppressLint
import android.util.Base64
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

@SuppressLint("StaticFieldLeak")
class CryptoHelper(private val activity: AppCompatActivity) {

    /**
     * Built lazily, so the activity is only used as context when the first encrypt or decrypt
     * runs. Every later call shares this instance.
     */
    private val cryptoreRSA: Cryptore by lazy {
        val builder = Cryptore.Builder(RSA, CipherAlgorithm.RSA)
        builder.setContext(activity)
        builder.build()
    }

    fun encryptRSA(plainStr: String): String {
        var encryptedData = ""
        try {
            // Text is encoded as UTF-8 here and decoded as UTF-8 in decryptRSA, so a round trip
            // gives back the same string.
            val bytesToEncrypt = plainStr.toByteArray(Charsets.UTF_8)
            val encryptResultRSA = cryptoreRSA.encrypt(bytesToEncrypt)
            encryptedData = Base64.encodeToString(encryptResultRSA.bytes, Base64.DEFAULT)
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(activity, e.localizedMessage, Toast.LENGTH_LONG).show()
        }
        return encryptedData
    }

    fun decryptRSA(encryptedStr: String): String {
        var decryptedData = ""
        try {
            // Expects the Base64.DEFAULT text that encryptRSA produces. Malformed Base64 throws
            // into the catch below.
            val encryptedBytes: ByteArray = Base64.decode(encryptedStr, Base64.DEFAULT)
            decryptedData = String(cryptoreRSA.decrypt(encryptedBytes).bytes, Charsets.UTF_8)
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(activity, e.localizedMessage, Toast.LENGTH_LONG).show()
        }
        return decryptedData
    }

    companion object {

        private const val RSA = "CIPHER_RSA"
    }
}
