/*
 * Wraps the Android keystore for the privacy key: it looks up an alias, creates an AES-GCM key on
 * first use, deletes it, and reports whether it exists. Every public call takes one lock and loads
 * a fresh keystore instance. Failures are either returned as a state or rethrown as
 * PrivacyStorageOperationException, tagged with the stage that failed.
 */
package com.obvovan.fieldmonitor

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

internal object PrivacyKeyStore {
    private val lock = Any()

    fun inspect(alias: String): PrivacyKeyState = synchronized(lock) {
        try {
            // Reads with a null password; an entry that is not a secret key counts as unavailable,
            // not missing.
            when (val key = loadKeyStore().getKey(alias, null)) {
                null -> PrivacyKeyState.Missing
                is SecretKey -> PrivacyKeyState.Present(key)
                else -> PrivacyKeyState.Unavailable(
                    IllegalStateException("AndroidKeyStore alias is not a SecretKey"),
                )
            }
        } catch (t: Throwable) {
            // Keystore errors are wrapped rather than thrown, so callers can branch on the state.
            PrivacyKeyState.Unavailable(
                PrivacyStorageOperationException("keystore_inspect", t),
            )
        }
    }

    fun getOrCreate(alias: String): SecretKey = synchronized(lock) {
        val store = try {
            loadKeyStore()
        } catch (t: Throwable) {
            throw PrivacyStorageOperationException("keystore_load", t)
        }
        val existing = try {
            // A non-secret entry under the alias reads as null here and leads to generating a new
            // key.
            store.getKey(alias, null) as? SecretKey
        } catch (t: Throwable) {
            throw PrivacyStorageOperationException("keystore_read", t)
        }
        return existing ?: try {
            val generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore",
            )
            // AES in GCM mode without padding; randomized encryption means the keystore picks each
            // IV, and the key can be used without user authentication.
            generator.init(
                KeyGenParameterSpec.Builder(
                    alias,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(true)
                    .setUserAuthenticationRequired(false)
                    .build(),
            )
            generator.generateKey()
        } catch (generationFailure: Throwable) {
            // Re-read the alias before treating generation as failed.
            try {
                // A failure while rereading is swallowed, so the original generation error is the
                // one reported.
                loadKeyStore().getKey(alias, null) as? SecretKey
            } catch (_: Throwable) {
                null
            } ?: throw PrivacyStorageOperationException("keystore_generate", generationFailure)
        }
    }

    fun delete(alias: String): Boolean = synchronized(lock) {
        try {
            val store = loadKeyStore()
            if (store.containsAlias(alias)) store.deleteEntry(alias)
            // Returns true also when the alias never existed; any exception yields false.
            !store.containsAlias(alias)
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Three-way answer, where null means the keystore could not be inspected.
     */
    fun keyExists(alias: String): Boolean? =
        when (inspect(alias)) {
            is PrivacyKeyState.Present -> true
            PrivacyKeyState.Missing -> false
            is PrivacyKeyState.Unavailable -> null
        }

    private fun loadKeyStore(): KeyStore =
        KeyStore.getInstance("AndroidKeyStore").apply {
            // The keystore must be loaded before any lookup, and this provider takes no input
            // stream.
            load(null)
        }
}
