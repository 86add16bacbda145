/*
 * Holds a snapshot of a recording session: consent details, elapsed time, gap counters and the
 * collected magnetometer samples, location fixes and anchor observations. The init block rejects
 * bad values at construction, so any checkpoint that exists has passed every check listed there.
 */
package com.obvovan.fieldmonitor

import com.obvovan.fieldmonitor.core.LocationFix
import com.obvovan.fieldmonitor.core.MagSample

data class RecordingCheckpoint(
    val sessionId: String,
    val consentAcknowledged: Boolean,
    val consentPolicyVersion: String,
    val activeGridVehicle: Boolean,
    val elapsedMs: Long,
    val recordingMagType: Int?,
    val gapCount: Int,
    val longestGapS: Double,
    val magSamples: List<MagSample>,
    val locationFixes: List<LocationFix>,
    val anchorObservations: List<AnchorObservation>,
) {
    init {
        require(sessionId.isNotBlank())
        require(consentPolicyVersion.isNotBlank())
        require(elapsedMs >= 0L)
        require(gapCount >= 0)
        // isFinite rules out NaN and infinity, which the >= 0.0 test alone would not reject for
        // positive infinity.
        require(longestGapS.isFinite() && longestGapS >= 0.0)
        require(magSamples.all { it.isValidCheckpointValue() })
        require(locationFixes.all { it.isValidCheckpointValue() })
        require(anchorObservations.all { it.isValidCheckpointValue() })
    }
}
