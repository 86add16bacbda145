@file:JvmName("RecordingCheckpointStoreKt")

package com.obvovan.fieldmonitor

import com.obvovan.fieldmonitor.core.LocationFix
import com.obvovan.fieldmonitor.core.MagSample

/**
 * Absent and valid get fixed codes so every state yields a non-empty reason.
 */
fun RecordingCheckpointLoadState.failureReasonCode(): String = when (this) {
    RecordingCheckpointLoadState.Absent -> "recording_checkpoint_absent"
    is RecordingCheckpointLoadState.PresentValid -> "recording_checkpoint_valid"
    is RecordingCheckpointLoadState.Unreadable -> reasonCode
    is RecordingCheckpointLoadState.StorageInitFailure -> reasonCode
}

/**
 * Only failure states carry a cause.
 */
fun RecordingCheckpointLoadState.failureCause(): Throwable? = when (this) {
    is RecordingCheckpointLoadState.Unreadable -> cause
    is RecordingCheckpointLoadState.StorageInitFailure -> cause
    else -> null
}

/**
 * Rejects NaN and infinities, which JSON encoding cannot represent.
 */
internal fun MagSample.isValidCheckpointValue(): Boolean =
    timeMs.isFinite() && xUt.isFinite() && yUt.isFinite() && zUt.isFinite()

/**
 * Altitude may be absent; coordinates must fall in valid degree ranges, e.g. lat 91.0 is rejected.
 */
internal fun LocationFix.isValidCheckpointValue(): Boolean =
    timeMs.isFinite() && lat.isFinite() && lon.isFinite() &&
        lat in -90.0..90.0 && lon in -180.0..180.0 &&
        (altitudeM == null || altitudeM!!.isFinite()) &&
        horizontalAccuracyM.isFinite() && horizontalAccuracyM >= 0.0 &&
        speedMps.isFinite()

/**
 * Only the two listed coordinate modes are accepted; optional coordinates must be finite when
 * present.
 */
internal fun AnchorObservation.isValidCheckpointValue(): Boolean =
    anchorId.isNotBlank() && coordinateMode in setOf("gps", "local_xy") &&
        confidence.isFinite() &&
        (lat == null || lat!!.isFinite()) &&
        (lon == null || lon!!.isFinite()) &&
        (haccM == null || haccM!!.isFinite())
