/*
 * Encrypts and decrypts zone plaintext through the shared envelope cipher, always passing the same
 * fixed byte label in both directions.
 */
package com.obvovan.fieldmonitor

import javax.crypto.SecretKey

/** Envelope encryption for the stored zone list. */
object PrivacyZoneCrypto {
    private val aad = "fieldmonitor-privacy-zones-envelope-v1".toByteArray(Charsets.UTF_8)

    fun encrypt(plainText: ByteArray, key: SecretKey): ByteArray =
        PrivacyEnvelopeCrypto.encrypt(plainText, key, aad)

    fun decrypt(envelope: ByteArray, key: SecretKey): ByteArray =
        PrivacyEnvelopeCrypto.decrypt(envelope, key, aad)
}
