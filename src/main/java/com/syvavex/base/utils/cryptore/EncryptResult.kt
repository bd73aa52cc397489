package com.syvavex.base.utils.cryptore

/**
 * A class representing an encryption result.
 * @param bytes The encrypted bytes data as [ByteArray]
 * @param cipherIV The cipher's initialization vector, null for RSA
 */
class EncryptResult(val bytes: ByteArray, var cipherIV: ByteArray?)
