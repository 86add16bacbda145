/*
 * Keeps the privacy zone list as an encrypted file under filesDir. load() reads, decrypts, decodes
 * and validates it, and caches the result keyed by a stamp of the main and ".bak" files'
 * modification times and sizes. persistForEnforcement() validates and encrypts the zones, writes
 * them atomically, caches the resulting state and notifies PrivacyZoneRuntime. withStablePolicy()
 * checks the policy epoch and runs an action under the same lock, so no write can slip between
 * them. Ready states carry a SHA-256 hex digest of the encrypted bytes.
 */
package com.obvovan.fieldmonitor

import android.content.Context
import com.obvovan.fieldmonitor.core.PrivacyZone
import com.obvovan.fieldmonitor.core.PrivacyZoneLoadState
import com.obvovan.fieldmonitor.core.PrivacyZonePolicy
import com.obvovan.fieldmonitor.core.PrivacyZoneRuntime
import java.io.File
import java.security.MessageDigest
import javax.crypto.SecretKey

/** Android persistence and runtime-policy binder for [PrivacyZonePolicy]. */
object PrivacyZoneStore {
    private const val KEY_ALIAS = "fieldmonitor_privacy_zones_v1"
    /**
     * The path is resolved relative to context.filesDir.
     */
    const val STORAGE_RELATIVE_PATH = "privacy/privacy_zones.enc"
    /**
     * The one lock guards cachedStamp and cachedState and serialises load, persist and
     * withStablePolicy.
     */
    private val lock = Any()
    /**
     * Null forces the next load with files present to reread them. The stamp "missing" marks that
     * neither file existed.
     */
    private var cachedStamp: String? = null
    private var cachedState: PrivacyZoneLoadState? = null

    fun load(context: Context): PrivacyZoneLoadState = synchronized(lock) {
        val file = storageFile(context)
        val backupFile = File(file.path + ".bak")
        // With neither file present, the keystore decides the result. No key means nothing was
        // ever saved. An existing key means the store vanished after activation. A keystore error
        // gives Unavailable with its cause. This branch never serves the cache, so the keystore is
        // inspected on every call.
        if (!file.exists() && !backupFile.exists()) {
            cachedStamp = "missing"
            return when (val keyState = PrivacyKeyStore.inspect(KEY_ALIAS)) {
                PrivacyKeyState.Missing -> PrivacyZoneLoadState.NotConfigured.also { cachedState = it }
                is PrivacyKeyState.Present -> PrivacyZoneLoadState.Unavailable(
                    "privacy_zone_store_missing_after_activation",
                ).also { cachedState = it }
                is PrivacyKeyState.Unavailable -> PrivacyZoneLoadState.Unavailable(
                    reasonCode = "privacy_zone_keystore_unavailable",
                    cause = keyState.cause,
                ).also { cachedState = it }
            }
        }
        // Per java.io.File, an absent file contributes 0 for both its time and its size. For
        // example, a 512-byte main file with no backup gives "1000:512:0:0" when its modification
        // time is 1000. A change to either file alters the stamp.
        val stamp = "${file.lastModified()}:${file.length()}:${backupFile.lastModified()}:${backupFile.length()}"
        val cached = cachedState
        // A cached Unavailable is also returned, so a failed read is retried only after either
        // file changes.
        if (cachedStamp == stamp && cached != null) return cached
        // Any failure becomes a logged Unavailable. This covers a read error, decryption,
        // decoding, or a validation failure thrown by check.
        val state = runCatching {
            val encrypted = PrivacyAtomicFiles.read(file)
            PrivacyZoneCodec.decode(PrivacyZoneCrypto.decrypt(encrypted, secretKey()))
                .also { zones -> check(PrivacyZonePolicy.validateZones(zones)) }
                .let { zones -> PrivacyZoneLoadState.Ready(zones, sha256(encrypted)) }
        }.getOrElse { error ->
            DiagnosticsLog.error(DiagnosticsSubsystem.PRIVACY, "privacy zone store read failed", error)
            PrivacyZoneLoadState.Unavailable("privacy_zone_store_unavailable", cause = error)
        }
        cachedStamp = stamp
        cachedState = state
        return state
    }

    /**
     * This delegates to PackagePrivacyGuard and does not take this object's lock itself.
     */
    internal fun saveForInternalUse(
        context: Context,
        zones: List<PrivacyZone>,
    ): PrivacyZoneLoadState = PackagePrivacyGuard.updateZones(context, zones)

    /**
     * Encrypts and writes validated zones. A successful write exposes a Ready
     * state derived from the bytes just written.
     */
    internal fun persistForEnforcement(
        context: Context,
        zones: List<PrivacyZone>,
    ): PrivacyZoneLoadState = synchronized(lock) {
        // Invalid zones are rejected before the key or file is touched, and the cache stays as it
        // was.
        if (!PrivacyZonePolicy.validateZones(zones)) {
            return PrivacyZoneLoadState.Unavailable("privacy_zone_config_invalid")
        }
        val file = storageFile(context)
        val state = runCatching {
            // secretKey() creates the key on the first save. After that, a missing file loads as
            // privacy_zone_store_missing_after_activation instead of NotConfigured.
            val encrypted = PrivacyZoneCrypto.encrypt(PrivacyZoneCodec.encode(zones), secretKey())
            PrivacyAtomicFiles.write(file, encrypted)
            // The returned zones are sorted by id, and the digest covers exactly the bytes
            // written.
            PrivacyZoneLoadState.Ready(zones.sortedBy { it.id }, sha256(encrypted))
        }.getOrElse { error ->
            DiagnosticsLog.error(DiagnosticsSubsystem.PRIVACY, "privacy zone store write failed", error)
            PrivacyZoneLoadState.Unavailable("privacy_zone_store_unavailable", cause = error)
        }
        // Clearing the stamp makes the next load reread the disk instead of trusting this state,
        // whether the write succeeded or failed.
        cachedStamp = null
        cachedState = state
        // The runtime is told only after a successful write.
        if (state is PrivacyZoneLoadState.Ready) PrivacyZoneRuntime.notifyChanged()
        return state
    }

    /** Runs [action] only while the stored policy epoch still matches [expectedEpoch]. */
    fun <T> withStablePolicy(
        context: Context,
        expectedEpoch: String,
        action: () -> T,
    ): T? = synchronized(lock) {
        // The JVM monitor is reentrant, so load() can take the lock again here. A null return is
        // ambiguous if the action itself returns null.
        val fresh = load(context)
        if (fresh.policyEpoch != expectedEpoch) return null
        action()
    }

    private fun storageFile(context: Context): File = File(context.filesDir, STORAGE_RELATIVE_PATH)

    /** Reports whether the zone key exists in the keystore. */
    internal fun activationEvidence(): Boolean? = PrivacyKeyStore.keyExists(KEY_ALIAS)

    /** Health probe derived from the current load state. */
    internal fun health(context: Context): PrivacyStorageProductionHealth {
        // Each probe runs a full load, which may decrypt the file.
        val fresh = load(context)
        return when (fresh) {
            PrivacyZoneLoadState.NotConfigured -> PrivacyStorageProductionHealth(
                state = "not configured (healthy)",
                healthy = true,
            )
            is PrivacyZoneLoadState.Ready -> PrivacyStorageProductionHealth(
                state = "ready",
                healthy = true,
            )
            is PrivacyZoneLoadState.Unavailable -> PrivacyStorageProductionHealth(
                state = "unavailable (${fresh.reasonCode})",
                healthy = false,
                cause = fresh.cause,
            )
        }
    }

    /**
     * Both load and persist go through getOrCreate, so even a read can create the key.
     */
    private fun secretKey(): SecretKey = PrivacyKeyStore.getOrCreate(KEY_ALIAS)

    /**
     * The digest is lowercase hex, 64 characters long. Masking with 0xff keeps negative bytes to
     * two digits, so byte -1 becomes 255 and then "ff".
     */
    private fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256")
        .digest(bytes)
        .joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }
}
