/*
 * Runs an encrypt, write, read, decrypt and cleanup round trip once for each probe target. Each
 * target gets its own file path, key alias and associated data, all derived from the target's
 * name. run maps every target through runTarget, which reads the target's production health and
 * passes it to runProbe. runProbe updates a stage label before each step so that a failure reports
 * where it stopped. It also turns an unhealthy production state into a failed result even when the
 * round trip itself succeeds.
 */
package com.obvovan.fieldmonitor

import android.content.Context
import java.io.File
import java.util.Locale
import javax.crypto.SecretKey

/**
 * Local storage self-test. Encrypts a fixed probe string under dedicated self-test key aliases and
 * files, reads it back, and deletes both the file and the key afterwards.
 */
object PrivacyStorageSelfTest {
    fun run(context: Context): List<PrivacyStoreProbeResult> {
        val applicationContext = context.applicationContext
        return PrivacyStoreProbeTarget.entries.map { runTarget(applicationContext, it) }
    }

    /**
     * Key creation, key deletion and file access arrive as function parameters; the file
     * operations default to PrivacyAtomicFiles.
     */
    internal fun runProbe(
        target: PrivacyStoreProbeTarget,
        productionState: String,
        file: File,
        alias: String,
        aad: ByteArray,
        keyProvider: (String) -> SecretKey,
        keyDelete: (String) -> Boolean,
        productionHealthy: Boolean = true,
        productionFailure: Throwable? = null,
        writeFile: (File, ByteArray) -> Unit = PrivacyAtomicFiles::write,
        readFile: (File) -> ByteArray = PrivacyAtomicFiles::read,
        deleteFile: (File) -> Boolean = PrivacyAtomicFiles::delete,
    ): PrivacyStoreProbeResult {
        var stage = "key_generation"
        return try {
            val key = keyProvider(alias)
            stage = "encrypt"
            val plaintext = PROBE_TEXT.toByteArray(Charsets.UTF_8)
            val encrypted = PrivacyEnvelopeCrypto.encrypt(plaintext, key, aad)
            stage = "atomic_write"
            writeFile(file, encrypted)
            stage = "atomic_read"
            val read = readFile(file)
            stage = "decrypt"
            val decrypted = PrivacyEnvelopeCrypto.decrypt(read, key, aad).toString(Charsets.UTF_8)
            // A mismatched round trip throws IllegalStateException and is reported with stage
            // decrypt.
            check(decrypted == PROBE_TEXT)
            stage = "file_delete"
            // A false return from cleanup fails the check, so a leftover file or key makes the
            // whole probe fail at that stage.
            check(deleteFile(file))
            stage = "key_delete"
            check(keyDelete(alias))
            if (productionHealthy) {
                PrivacyStoreProbeResult(target, true, productionState)
            } else {
                // With no recorded failure, the production state string becomes the reported
                // message through an IllegalStateException.
                val root = rootCause(productionFailure ?: IllegalStateException(productionState))
                PrivacyStoreProbeResult(
                    target,
                    false,
                    productionState,
                    "production_state",
                    root.javaClass.name,
                    root.message,
                )
            }
        } catch (throwable: Throwable) {
            // Cleanup after a failure is best effort; errors here are swallowed so the original
            // failure is what gets reported.
            runCatching { deleteFile(file) }
            runCatching { keyDelete(alias) }
            val root = rootCause(throwable)
            // A stage carried by a PrivacyStorageOperationException takes precedence over the
            // local label.
            val failedStage = (throwable as? PrivacyStorageOperationException)?.stage ?: stage
            PrivacyStoreProbeResult(
                target,
                false,
                productionState,
                failedStage,
                root.javaClass.name,
                root.message,
            )
        }
    }

    private fun runTarget(context: Context, target: PrivacyStoreProbeTarget): PrivacyStoreProbeResult {
        // A target named SETTINGS yields suffix settings, giving file
        // privacy/selftest/settings.enc and alias fieldmonitor_privacy_selftest_settings_v1.
        val suffix = target.name.lowercase(Locale.ROOT)
        val health = target.productionHealth(context)
        return runProbe(
            target,
            health.state,
            File(context.filesDir, "privacy/selftest/$suffix.enc"),
            "fieldmonitor_privacy_selftest_${suffix}_v1",
            "fieldmonitor-privacy-selftest-$suffix-v1".toByteArray(Charsets.UTF_8),
            PrivacyKeyStore::getOrCreate,
            PrivacyKeyStore::delete,
            health.healthy,
            health.cause,
        )
    }

    private fun rootCause(error: Throwable): Throwable {
        var current = error
        val seen = linkedSetOf<Throwable>()
        // Follows the cause chain to its deepest link; the seen set ends the loop on a cyclic
        // chain and returns the first repeated throwable.
        while (current.cause != null && seen.add(current)) current = current.cause!!
        return current
    }

    private const val PROBE_TEXT = "fieldmonitor-privacy-storage-probe-v1"
}
