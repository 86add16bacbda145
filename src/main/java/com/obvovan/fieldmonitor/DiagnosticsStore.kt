/*
 * Persists the diagnostics list as one encrypted file under the app's files directory. Encryption
 * and decryption both use the same keystore alias and fixed associated data. Every public call
 * holds one lock, so load, write and clear never interleave. Write reloads first and refuses to
 * overwrite a file it could not read, and health maps the load result to a readiness flag.
 */
package com.obvovan.fieldmonitor

import android.content.Context
import java.io.File

object DiagnosticsStore {
    const val STORAGE_RELATIVE_PATH = "privacy/diagnostics_log.enc"
    private const val KEY_ALIAS = "fieldmonitor_diagnostics_log_v1"
    private val aad = "fieldmonitor-diagnostics-log-envelope-v1".toByteArray(Charsets.UTF_8)
    private val lock = Any()

    fun load(context: Context): DiagnosticsLoadState = synchronized(lock) {
        val file = storageFile(context)
        val backup = File(file.path + ".bak")
        // Missing is returned only when neither the file nor its .bak copy exists; a lone .bak
        // still goes through the read attempt.
        if (!file.exists() && !backup.exists()) return DiagnosticsLoadState.Missing
        return runCatching {
            val plaintext = DiagnosticsCrypto.decrypt(
                PrivacyAtomicFiles.read(file),
                PrivacyKeyStore.getOrCreate(KEY_ALIAS),
                aad,
            )
            DiagnosticsLoadState.Ready(DiagnosticsCodec.decode(plaintext))
        }.getOrElse { cause ->
            DiagnosticsLoadState.Unavailable("diagnostics_store_unavailable", cause)
        }
    }

    fun write(context: Context, entries: List<DiagnosticsEntry>): DiagnosticsLoadState = synchronized(lock) {
        // JVM monitors are reentrant, so this nested locked load is allowed; an unreadable
        // existing file blocks the write so it is not replaced.
        val state = load(context)
        if (state is DiagnosticsLoadState.Unavailable) return state
        val file = storageFile(context)
        return runCatching {
            val encrypted = DiagnosticsCrypto.encrypt(
                DiagnosticsCodec.encode(entries),
                PrivacyKeyStore.getOrCreate(KEY_ALIAS),
                aad,
            )
            PrivacyAtomicFiles.write(file, encrypted)
            DiagnosticsLoadState.Ready(entries)
        }.getOrElse { cause ->
            DiagnosticsLoadState.Unavailable("diagnostics_store_write_failed", cause)
        }
    }

    fun clear(context: Context): Boolean = synchronized(lock) {
        PrivacyAtomicFiles.delete(storageFile(context))
    }

    private fun storageFile(context: Context): File = File(context.filesDir, STORAGE_RELATIVE_PATH)

    internal fun health(context: Context): PrivacyStorageProductionHealth = when (val state = load(context)) {
        is DiagnosticsLoadState.Ready -> PrivacyStorageProductionHealth("ready", true)
        // Missing counts as healthy because no entry has been written yet.
        DiagnosticsLoadState.Missing -> PrivacyStorageProductionHealth("missing (healthy before first entry)", true)
        is DiagnosticsLoadState.Unavailable -> PrivacyStorageProductionHealth(
            "unavailable (${state.reasonCode})",
            false,
            state.cause,
        )
    }
}
