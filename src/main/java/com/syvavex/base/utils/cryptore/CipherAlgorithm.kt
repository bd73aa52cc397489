package com.syvavex.base.utils.cryptore

/**
 * Enum Cipher algorithms, for both symmetrical and asymmetrical block mode encryption
 * @param rawValue The algorithm raw value
 */
enum class CipherAlgorithm(val rawValue: String) {
    /**
     * rawValue holds the bare algorithm name, with no mode or padding.
     */
    AES("AES"),
    RSA("RSA")
}
