/*
 * Routes checkpoint encryption and decryption straight to PrivacyEnvelopeCrypto, passing the
 * caller's key and associated data unchanged.
 */
package com.obvovan.fieldmonitor

import javax.crypto.SecretKey

object RecordingCheckpointCrypto {
    fun encrypt(plainText: ByteArray, key: SecretKey, aad: ByteArray): ByteArray =
        PrivacyEnvelopeCrypto.encrypt(plainText, key, aad)

    fun decrypt(envelope: ByteArray, key: SecretKey, aad: ByteArray): ByteArray =
        PrivacyEnvelopeCrypto.decrypt(envelope, key, aad)
}
