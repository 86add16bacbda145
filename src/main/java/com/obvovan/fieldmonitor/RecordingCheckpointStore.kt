/*
 * Keeps one encrypted recording checkpoint under the app's files directory and reports outcomes as
 * RecordingCheckpointLoadState values. load reads the envelope, checks the key alias, then
 * decrypts and decodes. write first runs load and saves only when the state is Absent or
 * PresentValid. load, write, clear and health all serialize on one lock. Helpers expose reason
 * codes and causes, and check the values of samples, fixes and anchors.
 */
package com.obvovan.fieldmonitor

import android.content.Context
import com.obvovan.fieldmonitor.core.LocationFix
import com.obvovan.fieldmonitor.core.MagSample
import java.io.File
import java.io.IOException
import java.security.GeneralSecurityException
import javax.crypto.AEADBadTagException
import org.json.JSONException

object RecordingCheckpointStore {

    const val STORAGE_RELATIVE_PATH = "privacy/active_recording.enc"
    private const val KEY_ALIAS = "fieldmonitor_recording_checkpoint_v1"
    /**
     * The same bytes go to both encrypt and decrypt, so changing them would stop existing
     * envelopes from decrypting.
     */
    private val aad = "fieldmonitor-recording-checkpoint-envelope-v1".toByteArray(Charsets.UTF_8)
    /**
     * Guards every store access. write calls load while holding it, which works because JVM
     * monitors are reentrant.
     */
    private val lock = Any()

    fun load(context: Context): RecordingCheckpointLoadState = synchronized(lock) {
        val file = storageFile(context)
        val backup = File(file.path + ".bak")
        // Absent only when neither the main file nor its backup exists; if only the backup exists,
        // reading is still attempted.
        if (!file.exists() && !backup.exists()) return RecordingCheckpointLoadState.Absent
        try {
            val envelope = PrivacyAtomicFiles.read(file)
            val keyState = PrivacyKeyStore.inspect(KEY_ALIAS)
            // A stored envelope whose key is gone cannot be decrypted, so it counts as unreadable,
            // not as a storage outage.
            if (keyState == PrivacyKeyState.Missing) {
                return RecordingCheckpointLoadState.Unreadable("recording_checkpoint_key_missing")
            }
            if (keyState is PrivacyKeyState.Unavailable) {
                return RecordingCheckpointLoadState.StorageInitFailure(
                    "recording_checkpoint_keystore_unavailable",
                    keyState.cause
                )
            }
            val key = PrivacyKeyStore.getOrCreate(KEY_ALIAS)
            val plainText = RecordingCheckpointCrypto.decrypt(envelope, key, aad)
            RecordingCheckpointLoadState.PresentValid(RecordingCheckpointCodec.decode(plainText))
        } catch (error: Throwable) {
            // Catching Throwable turns decrypt, decode and file errors into a load state instead
            // of an exception.
            classifyReadFailure(error)
        }
    }

    /**
     * Refuses to overwrite a checkpoint that is unreadable or whose storage failed, and returns
     * that state unchanged; an Absent or PresentValid state is replaced by the new checkpoint.
     */
    fun write(context: Context, checkpoint: RecordingCheckpoint): RecordingCheckpointLoadState = synchronized(lock) {
        val state = load(context)
        if (state is RecordingCheckpointLoadState.Unreadable ||
            state is RecordingCheckpointLoadState.StorageInitFailure
        ) return state
        val file = storageFile(context)
        try {
            val envelope = RecordingCheckpointCrypto.encrypt(
                RecordingCheckpointCodec.encode(checkpoint),
                PrivacyKeyStore.getOrCreate(KEY_ALIAS),
                aad
            )
            PrivacyAtomicFiles.write(file, envelope)
            RecordingCheckpointLoadState.PresentValid(checkpoint)
        } catch (error: Throwable) {
            // Example: a PrivacyStorageOperationException whose stage starts with "keystore"
            // yields keystore_write_failed; any other stage yields io_write_failed.
            val reason = when {
                error is GeneralSecurityException -> "recording_checkpoint_keystore_write_failed"
                error is IOException -> "recording_checkpoint_io_write_failed"
                error is PrivacyStorageOperationException ->
                    if (error.stage.startsWith("keystore")) "recording_checkpoint_keystore_write_failed"
                    else "recording_checkpoint_io_write_failed"
                else -> "recording_checkpoint_write_failed"
            }
            RecordingCheckpointLoadState.StorageInitFailure(reason, error)
        }
    }

    /**
     * Passes through PrivacyAtomicFiles.delete's result without consulting the load state, unlike
     * write.
     */
    fun clear(context: Context): Boolean = synchronized(lock) {
        PrivacyAtomicFiles.delete(storageFile(context))
    }

    private fun storageFile(context: Context): File =
        File(context.filesDir, STORAGE_RELATIVE_PATH)

    /**
     * Branch order matters. AEADBadTagException is a GeneralSecurityException, so it must come
     * before that branch to be reported as an auth failure rather than keystore unavailability.
     */
    private fun classifyReadFailure(error: Throwable): RecordingCheckpointLoadState = when (error) {
        is AEADBadTagException -> RecordingCheckpointLoadState.Unreadable(
            reasonCode = "recording_checkpoint_auth_failure",
            cause = error
        )
        is JSONException, is IllegalArgumentException -> RecordingCheckpointLoadState.Unreadable(
            reasonCode = "recording_checkpoint_malformed",
            cause = error
        )
        is GeneralSecurityException -> RecordingCheckpointLoadState.StorageInitFailure(
            // Keystore or cipher failures are reported as storage failures, not as corruption.
            reasonCode = "recording_checkpoint_keystore_unavailable",
            cause = error
        )
        is IOException -> RecordingCheckpointLoadState.StorageInitFailure(
            reasonCode = "recording_checkpoint_io_unavailable",
            cause = error
        )
        is PrivacyStorageOperationException -> RecordingCheckpointLoadState.StorageInitFailure(
            reasonCode = if (error.stage.startsWith("keystore")) "recording_checkpoint_keystore_unavailable"
                else "recording_checkpoint_io_unavailable",
            cause = error
        )
        else -> RecordingCheckpointLoadState.Unreadable(
            reasonCode = "recording_checkpoint_unreadable",
            cause = error
        )
    }

    /**
     * Runs a full load, so it takes the lock and decrypts; only Absent and PresentValid count as
     * healthy.
     */
    internal fun health(context: Context): PrivacyStorageProductionHealth = when (val state = load(context)) {
        RecordingCheckpointLoadState.Absent -> PrivacyStorageProductionHealth("absent (healthy)", true)
        is RecordingCheckpointLoadState.PresentValid -> PrivacyStorageProductionHealth("ready (recovery present)", true)
        is RecordingCheckpointLoadState.Unreadable -> PrivacyStorageProductionHealth(
            "unreadable (${state.reasonCode})",
            false,
            state.cause
        )
        is RecordingCheckpointLoadState.StorageInitFailure -> PrivacyStorageProductionHealth(
            "unavailable (${state.reasonCode})",
            false,
            state.cause
        )
    }
}

fun RecordingCheckpointLoadState.failureReasonCode(): String = when (this) {
    RecordingCheckpointLoadState.Absent -> "recording_checkpoint_absent"
    is RecordingCheckpointLoadState.PresentValid -> "recording_checkpoint_valid"
    is RecordingCheckpointLoadState.Unreadable -> reasonCode
    is RecordingCheckpointLoadState.StorageInitFailure -> reasonCode
}

/**
 * Null for Absent and PresentValid, and also when a failure state was built without a cause, as
 * with a missing key.
 */
fun RecordingCheckpointLoadState.failureCause(): Throwable? = when (this) {
    is RecordingCheckpointLoadState.Unreadable -> cause
    is RecordingCheckpointLoadState.StorageInitFailure -> cause
    else -> null
}

/**
 * Rejects NaN and infinite values in the timestamp and all three axes; no range is enforced.
 */
internal fun MagSample.isValidCheckpointValue(): Boolean =
    timeMs.isFinite() && xUt.isFinite() && yUt.isFinite() && zUt.isFinite()

/**
 * The latitude and longitude bounds are inclusive, so 90.0 passes and 90.5 fails. Altitude may be
 * null, accuracy must be non-negative, and speed need only be finite.
 */
internal fun LocationFix.isValidCheckpointValue(): Boolean =
    timeMs.isFinite() && lat.isFinite() && lon.isFinite() &&
        lat in -90.0..90.0 && lon in -180.0..180.0 &&
        (altitudeM == null || altitudeM.isFinite()) &&
        horizontalAccuracyM.isFinite() && horizontalAccuracyM >= 0.0 &&
        speedMps.isFinite()

/**
 * coordinateMode must equal "gps" or "local_xy" exactly; optional coordinates and accuracy are
 * only checked for finiteness, not range.
 */
internal fun AnchorObservation.isValidCheckpointValue(): Boolean =
    anchorId.isNotBlank() && coordinateMode in setOf("gps", "local_xy") &&
        confidence.isFinite() &&
        (lat == null || lat.isFinite()) &&
        (lon == null || lon.isFinite()) &&
        (haccM == null || haccM.isFinite())
