/*
 * Keeps an encrypted ledger of privacy holds in app-private storage and reports whether it can be
 * read. load checks the primary and backup files, decrypts with an AES key held under a fixed
 * keystore alias and fixed associated data, decodes the ledger, and caches the result under a
 * stamp built from the files' timestamps and sizes. write encrypts and stores a changed ledger,
 * then clears that stamp so the next load rereads the disk. Both run under one lock, and write
 * calls load while holding it, which works because JVM monitors are reentrant.
 */
package com.obvovan.fieldmonitor

import android.content.Context
import java.io.File
import java.security.MessageDigest

object PrivacyHoldStore {
    const val STORAGE_RELATIVE_PATH = "privacy/privacy_holds.enc"

    private const val KEY_ALIAS = "fieldmonitor_privacy_holds_v1"
    /**
     * Bound into every encrypt and decrypt, so a file sealed with different associated data fails
     * to decrypt.
     */
    private val aad = "fieldmonitor-privacy-holds-envelope-v1".toByteArray(Charsets.UTF_8)
    private val lock = Any()
    /**
     * Guarded by lock; cachedState is reused only while this equals the stamp computed from disk.
     */
    private var cachedStamp: String? = null
    private var cachedState: PrivacyHoldLoadState? = null

    fun load(context: Context): PrivacyHoldLoadState = synchronized(lock) {
        val file = storageFile(context)
        val backup = backupFile(file)
        // With neither file present, the key decides: no key means the store was never activated,
        // and a key means the store vanished after activation.
        if (!file.exists() && !backup.exists()) {
            cachedStamp = "missing"
            return cache(
                when (val state = PrivacyKeyStore.inspect(KEY_ALIAS)) {
                    PrivacyKeyState.Missing -> PrivacyHoldLoadState.Missing
                    is PrivacyKeyState.Present ->
                        PrivacyHoldLoadState.Unavailable("privacy_hold_store_missing_after_activation")
                    is PrivacyKeyState.Unavailable ->
                        PrivacyHoldLoadState.Unavailable("privacy_hold_keystore_unavailable", state.cause)
                },
            )
        }
        // Example: a primary modified at 1000 with 512 bytes and no backup gives "1000:512:0:0",
        // since File reports 0 for both values on a missing file; any rewrite changes the stamp
        // and forces a reread.
        val stamp = "${file.lastModified()}:${file.length()}:${backup.lastModified()}:${backup.length()}"
        if (cachedStamp == stamp) {
            cachedState?.let { return it }
        }
        val state = try {
            val encrypted = PrivacyAtomicFiles.read(file)
            val key = PrivacyKeyStore.getOrCreate(KEY_ALIAS)
            PrivacyHoldLoadState.Ready(
                ledger = PrivacyHoldCodec.decode(
                    PrivacyEnvelopeCrypto.decrypt(encrypted, key, aad),
                ),
                digest = encrypted.sha256(),
            )
        } catch (t: Throwable) {
            // Any failure in reading, key access, decryption or decoding becomes Unavailable,
            // which stays cached under this stamp until the files change.
            DiagnosticsLog.error(DiagnosticsSubsystem.PRIVACY, "privacy hold store read failed", t)
            PrivacyHoldLoadState.Unavailable("privacy_hold_store_unavailable", t)
        }
        cachedStamp = stamp
        return cache(state)
    }

    fun write(context: Context, ledger: PrivacyHoldLedger): PrivacyHoldLoadState = synchronized(lock) {
        val current = load(context)
        // An identical ledger skips re-encryption, so repeated writes leave the file untouched.
        if (current is PrivacyHoldLoadState.Ready && current.ledger == ledger) return current
        // An unreadable store is never overwritten; the caller gets the same failure back.
        if (current is PrivacyHoldLoadState.Unavailable) return current
        val file = storageFile(context)
        val state = try {
            val encrypted = PrivacyEnvelopeCrypto.encrypt(
                PrivacyHoldCodec.encode(ledger),
                PrivacyKeyStore.getOrCreate(KEY_ALIAS),
                aad,
            )
            PrivacyAtomicFiles.write(file, encrypted)
            PrivacyHoldLoadState.Ready(ledger, encrypted.sha256())
        } catch (t: Throwable) {
            DiagnosticsLog.error(DiagnosticsSubsystem.PRIVACY, "privacy hold store write failed", t)
            PrivacyHoldLoadState.Unavailable("privacy_hold_store_unavailable", t)
        }
        // Clearing the stamp makes the next load reread and hash the file instead of trusting this
        // result.
        cachedStamp = null
        return cache(state)
    }

    internal fun health(context: Context): PrivacyStorageProductionHealth {
        val state = load(context)
        return when (state) {
            PrivacyHoldLoadState.Missing -> PrivacyStorageProductionHealth(
                state = "missing (healthy, not activated)",
                healthy = true,
            )
            is PrivacyHoldLoadState.Ready -> PrivacyStorageProductionHealth(
                state = "ready",
                healthy = true,
            )
            is PrivacyHoldLoadState.Unavailable -> PrivacyStorageProductionHealth(
                state = "unavailable (${state.reasonCode})",
                healthy = false,
                cause = state.cause,
            )
        }
    }

    /**
     * Null when the keystore could not be inspected, which is distinct from false for an absent
     * key.
     */
    internal fun activationEvidence(): Boolean? = PrivacyKeyStore.keyExists(KEY_ALIAS)

    private fun cache(state: PrivacyHoldLoadState): PrivacyHoldLoadState {
        cachedState = state
        return state
    }

    private fun storageFile(context: Context): File = File(context.filesDir, STORAGE_RELATIVE_PATH)

    private fun backupFile(primary: File): File = File(primary.path + ".bak")

    /**
     * Lowercase hex with two digits per byte; the mask turns byte -1 into 255, giving "ff".
     */
    private fun ByteArray.sha256(): String =
        MessageDigest.getInstance("SHA-256")
            .digest(this)
            .joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
}
