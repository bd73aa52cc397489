/*
 * Wraps one RSA key pair in the AndroidKeyStore for encrypting and decrypting byte arrays. The
 * constructor opens the keystore and generates the pair only when the alias is absent, so later
 * instances with the same alias reuse it. encrypt uses the certificate's public key, and decrypt
 * uses the private key fetched by alias. Instances come from Builder, which passes an optional
 * Context that key generation needs before API 23.
 */
package com.syvavex.base.utils.cryptore

import android.content.Context
import android.os.Build
import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.util.Calendar
import javax.crypto.Cipher
import javax.security.auth.x500.X500Principal

/**
 * Encrypts and decrypts with an RSA key pair kept in the AndroidKeyStore under [alias]; the pair
 * is made on first use.
 */
class Cryptore private constructor(
    private val alias: String,
    private val type: CipherAlgorithm,
    private val context: Context?
) {

    /**
     * The AndroidKeyStore has to be loaded, here with no parameters, before aliases can be queried
     * or keys read.
     */
    private val keyStore: KeyStore = KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) }

    init {
        // Keeping an existing pair lets data encrypted in earlier sessions still be decrypted.
        if (!keyStore.containsAlias(alias)) {
            createKeyPair()
        }
    }

    @Suppress("DEPRECATION")
    private fun createKeyPair() {
        // The same algorithm name is used in cipher(), so the generated key and the transformation
        // agree.
        val generator = KeyPairGenerator.getInstance(type.rawValue, ANDROID_KEY_STORE)
        // From API 23 the key's allowed modes and paddings must match the ECB/PKCS1Padding
        // transformation used in cipher().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            generator.initialize(
                KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_ECB)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                    .build()
            )
        } else {
            // Before API 23 a self-signed certificate is generated, valid from now for 25 years.
            val start = Calendar.getInstance()
            val end = Calendar.getInstance().apply { add(Calendar.YEAR, 25) }
            // This path requires a Context from Builder.setContext, because context!! throws when
            // it is missing.
            generator.initialize(
                KeyPairGeneratorSpec.Builder(context!!)
                    .setAlias(alias)
                    .setSubject(X500Principal("CN=$alias"))
                    .setSerialNumber(BigInteger.ONE)
                    .setStartDate(start.time)
                    .setEndDate(end.time)
                    .build()
            )
        }
        // The pair is stored in the keystore under the alias and is read back from there on each
        // call, not kept in a field.
        generator.generateKeyPair()
    }

    /**
     * A new Cipher is created for each call, since a Cipher's state belongs to a single init.
     */
    private fun cipher(): Cipher = Cipher.getInstance("${type.rawValue}/ECB/PKCS1Padding")

    fun encrypt(plain: ByteArray): EncryptResult {
        val cipher = cipher()
        cipher.init(Cipher.ENCRYPT_MODE, keyStore.getCertificate(alias).publicKey)
        // RSA uses no IV, so the IV slot is null.
        return EncryptResult(cipher.doFinal(plain), null)
    }

    fun decrypt(encrypted: ByteArray): DecryptResult {
        val cipher = cipher()
        // The key is fetched with a null password, and the cast needs the alias to hold a
        // private-key entry.
        cipher.init(Cipher.DECRYPT_MODE, keyStore.getKey(alias, null) as PrivateKey)
        return DecryptResult(cipher.doFinal(encrypted), null)
    }

    class Builder(private val alias: String, private val type: CipherAlgorithm) {
        private var context: Context? = null

        fun setContext(context: Context): Builder {
            this.context = context
            return this
        }

        /**
         * Building runs init, so the first build for an alias may generate the key pair.
         */
        fun build(): Cryptore = Cryptore(alias, type, context)
    }

    private companion object {
        const val ANDROID_KEY_STORE = "AndroidKeyStore"
    }
}
