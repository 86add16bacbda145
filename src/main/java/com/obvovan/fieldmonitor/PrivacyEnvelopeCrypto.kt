/*
 * Encrypts and decrypts byte payloads with AES/GCM and packages the result as a UTF-8 JSON
 * envelope holding a version, a Base64 IV and Base64 ciphertext. Encryption lets the provider pick
 * the IV and records it in the envelope. Decryption reads that IV back, so the same key and the
 * same AAD bytes must be supplied on both sides.
 */
package com.obvovan.fieldmonitor

import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

/**
 * AES/GCM helper that wraps ciphertext and IV in a versioned JSON envelope.
 */
object PrivacyEnvelopeCrypto {
    private const val IV_BYTES = 12
    private const val ENVELOPE_VERSION = 1

    fun encrypt(plainText: ByteArray, key: SecretKey, aad: ByteArray): ByteArray =
        encryptWithCipher(plainText, key, aad, Cipher.getInstance("AES/GCM/NoPadding"))

    /**
     * Encrypts with the given [cipher], which must generate a [IV_BYTES]-byte IV on initialization.
     */
    internal fun encryptWithCipher(plainText: ByteArray, key: SecretKey, aad: ByteArray, cipher: Cipher): ByteArray {
        // No parameters are passed, so the provider generates a fresh IV here and exposes it
        // through cipher.iv.
        cipher.init(Cipher.ENCRYPT_MODE, key)
        val iv = requireNotNull(cipher.iv) { "GCM provider did not generate an IV" }
        // Decrypt rejects any IV that is not 12 bytes, so an envelope built around another size
        // could never be opened.
        require(iv.size == IV_BYTES) { "GCM provider generated ${iv.size}-byte IV; expected $IV_BYTES" }
        // AAD must be supplied after init and before doFinal; it is authenticated but not stored
        // in the envelope.
        cipher.updateAAD(aad)
        val ciphertext = cipher.doFinal(plainText)
        return JSONObject()
            .put("version", ENVELOPE_VERSION)
            .put("iv", Base64.getEncoder().encodeToString(iv))
            .put("ciphertext", Base64.getEncoder().encodeToString(ciphertext))
            .toString()
            .toByteArray(Charsets.UTF_8)
    }

    /**
     * Reverses encrypt; any mismatch in key, AAD, IV or ciphertext makes the GCM tag check in
     * doFinal throw instead of returning data.
     */
    fun decrypt(envelope: ByteArray, key: SecretKey, aad: ByteArray): ByteArray {
        val json = JSONObject(String(envelope, Charsets.UTF_8))
        // Only version 1 envelopes are accepted; a missing field throws from the JSON lookup
        // before this check runs.
        require(json.getInt("version") == ENVELOPE_VERSION)
        val iv = Base64.getDecoder().decode(json.getString("iv"))
        require(iv.size == IV_BYTES)
        val ciphertext = Base64.getDecoder().decode(json.getString("ciphertext"))
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The tag length is fixed at 128 bits here rather than read from the envelope.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
        cipher.updateAAD(aad)
        return cipher.doFinal(ciphertext)
    }
}
