/*
 * Keeps the local cell index as one encrypted file under the app's files directory, with a single
 * lock guarding both the file and an in-memory cache. Reads go through load, which decrypts and
 * decodes the file and caches the outcome, keyed on the sizes and modification times of the file
 * and its .bak sibling. Each mutation loads the current data under the lock, applies a
 * LocalCellIndexPolicy change, and hands the result to writeLocked to encrypt, write and replace
 * the cache. When the index can't be read, mutations return a failed update instead of writing.
 */
package com.obvovan.fieldmonitor

import android.content.Context
import java.io.File

object LocalCellIndexStore {
    private const val KEY_ALIAS = "fieldmonitor_local_cell_index_v1"
    const val STORAGE_RELATIVE_PATH = "privacy/local_cell_index.enc"
    private val aad = "fieldmonitor-local-cell-index-envelope-v1".toByteArray(Charsets.UTF_8)
    private val lock = Any()
    private var cachedStamp: String? = null
    private var cachedState: LocalCellIndexLoadState? = null

    fun load(context: Context): LocalCellIndexLoadState = synchronized(lock) {
        val file = storageFile(context)
        val backup = File(file.path + ".bak")
        // With neither file present the index starts empty, and the "missing" stamp can never
        // equal a stamp built from real timestamps.
        if (!file.exists() && !backup.exists()) return LocalCellIndexLoadState.Ready(LocalCellIndexData()).also {
            cachedStamp = "missing"
            cachedState = it
        }
        // The cached state is reused while both files keep their modification time and size.
        val stamp = "${file.lastModified()}:${file.length()}:${backup.lastModified()}:${backup.length()}"
        cachedState?.let { if (cachedStamp == stamp) return it }
        // A read, decrypt or decode failure is cached as Unavailable as well, so a broken file is
        // not tried again until its stamp changes.
        val state = runCatching {
            val encrypted = PrivacyAtomicFiles.read(file)
            val plaintext = PrivacyEnvelopeCrypto.decrypt(
                encrypted,
                PrivacyKeyStore.getOrCreate(KEY_ALIAS),
                aad
            )
            LocalCellIndexLoadState.Ready(LocalCellIndexCodec.decode(plaintext))
        }.getOrElse {
            DiagnosticsLog.error(DiagnosticsSubsystem.MAP, "local cell index read failed", it)
            LocalCellIndexLoadState.Unavailable("local_cell_index_unavailable", it)
        }
        cachedStamp = stamp
        cachedState = state
        state
    }

    fun indexPackage(context: Context, parsed: ParsedLocalPackage): LocalCellIndexUpdate = synchronized(lock) {
        // load takes the same lock again, which JVM monitors allow because they are reentrant.
        val current = (load(context) as? LocalCellIndexLoadState.Ready)?.data
            ?: return LocalCellIndexUpdate(false, 0, "local_cell_index_unavailable")
        // A null result from upsertPackage means the package was rejected, and nothing is written.
        val next = LocalCellIndexPolicy.upsertPackage(current, parsed)
            ?: return LocalCellIndexUpdate(false, 0, "local_cell_index_package_invalid")
        writeLocked(context, next)
    }

    fun migrate(context: Context, packages: Collection<ParsedLocalPackage>): LocalCellIndexUpdate = synchronized(lock) {
        val initial = (load(context) as? LocalCellIndexLoadState.Ready)?.data
            ?: return LocalCellIndexUpdate(false, 0, "local_cell_index_unavailable")
        var data = initial
        // Only valid, hashed packages not yet indexed are applied, oldest build time first with
        // the hash breaking ties; a rejected package is skipped and the data so far is kept.
        packages
            .filter { it.valid && it.packageSha256 != null && it.packageSha256 !in data.indexedPackageShas }
            .sortedWith(compareBy({ it.builtAtMs }, { it.packageSha256 }))
            .forEach { parsed -> LocalCellIndexPolicy.upsertPackage(data, parsed)?.let { data = it } }
        // When nothing changed, success is returned without writing, and the reported cell count
        // stays at zero.
        if (data == initial) {
            return LocalCellIndexUpdate(true)
        }
        writeLocked(context, data)
    }

    fun query(context: Context, bounds: MapViewportBounds?): LocalCellIndexQuery =
        when (val state = load(context)) {
            is LocalCellIndexLoadState.Ready -> LocalCellIndexPolicy.query(state.data, bounds)
            is LocalCellIndexLoadState.Unavailable -> LocalCellIndexQuery(available = false)
        }

    /**
     * An unreadable index counts as an empty hash set, so this returns false.
     */
    fun containsPackage(context: Context, sha256: String): Boolean =
        LocalPackagePrunePolicy.canPrune(
            sha256,
            (load(context) as? LocalCellIndexLoadState.Ready)?.data?.indexedPackageShas.orEmpty()
        )

    fun removePackage(context: Context, sha256: String): LocalCellIndexUpdate = synchronized(lock) {
        val current = (load(context) as? LocalCellIndexLoadState.Ready)?.data
            ?: return LocalCellIndexUpdate(false, 0, "local_cell_index_unavailable")
        val updated = LocalCellIndexPolicy.removePackage(current, sha256)
        // If removal leaves the data equal to what was loaded, the write is skipped.
        if (updated == current) LocalCellIndexUpdate(true) else writeLocked(context, updated)
    }

    /**
     * Callers must already hold lock, since this replaces the cached fields.
     */
    private fun writeLocked(context: Context, data: LocalCellIndexData): LocalCellIndexUpdate {
        val state = runCatching {
            val encrypted = PrivacyEnvelopeCrypto.encrypt(
                LocalCellIndexCodec.encode(data),
                PrivacyKeyStore.getOrCreate(KEY_ALIAS),
                aad
            )
            PrivacyAtomicFiles.write(storageFile(context), encrypted)
            LocalCellIndexLoadState.Ready(data)
        }.getOrElse {
            DiagnosticsLog.error(DiagnosticsSubsystem.MAP, "local cell index write failed", it)
            LocalCellIndexLoadState.Unavailable("local_cell_index_unavailable", it)
        }
        // A null stamp never equals a computed stamp, so the next load reads and decrypts the file
        // again instead of returning this state.
        cachedStamp = null
        cachedState = state
        return when (state) {
            is LocalCellIndexLoadState.Ready -> LocalCellIndexUpdate(true, state.data.cells.size)
            is LocalCellIndexLoadState.Unavailable -> LocalCellIndexUpdate(false, 0, state.reasonCode)
        }
    }

    private fun storageFile(context: Context): File = File(context.filesDir, STORAGE_RELATIVE_PATH)
}
