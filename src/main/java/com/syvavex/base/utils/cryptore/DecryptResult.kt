package com.syvavex.base.utils.cryptore

/**
 * A class representing a decryption result. The member representing the cipher's initialization
 * vector is mutable and may be null.
 * @param bytes The decrypted bytes data as [ByteArray]
 * @param cipherIV The cipher's initialization vector
 */
class DecryptResult(val bytes: ByteArray, var cipherIV: ByteArray?)
