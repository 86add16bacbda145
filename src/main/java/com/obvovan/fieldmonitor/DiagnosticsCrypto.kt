/*
 * Passes diagnostics bytes, key and associated data straight through to PrivacyEnvelopeCrypto for
 * encryption and decryption.
 */
package com.obvovan.fieldmonitor

import javax.crypto.SecretKey

object DiagnosticsCrypto {
    fun encrypt(plainText: ByteArray, key: SecretKey, aad: ByteArray): ByteArray =
        PrivacyEnvelopeCrypto.encrypt(plainText, key, aad)

    fun decrypt(envelope: ByteArray, key: SecretKey, aad: ByteArray): ByteArray =
        PrivacyEnvelopeCrypto.decrypt(envelope, key, aad)
}
