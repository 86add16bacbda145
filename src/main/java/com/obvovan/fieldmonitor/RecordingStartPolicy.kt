/*
 * Stateless checks around a recording start: validating attempt identifiers, choosing how a start
 * command is handled, mapping a permission result to a reject reason, and accepting a magnetometer
 * event as confirmation.
 */
package com.obvovan.fieldmonitor

import java.util.UUID

internal object RecordingStartPolicy {
    private val attemptRefPattern = Regex("^[0-9a-f]{8}$")

    fun isValidAttemptId(value: String?): Boolean {
        if (value == null)
            return false
        // Any string that UUID.fromString parses counts as valid; its parse exception is caught
        // and yields false.
        return runCatching { UUID.fromString(value) }.isSuccess
    }

    fun isValidAttemptRef(value: String?): Boolean =
        value != null && attemptRefPattern.matches(value)

    fun commandDisposition(
        activeAttemptId: String?,
        activePhase: RecordingStartPhase,
        recording: Boolean,
        incomingAttemptId: String
    ): RecordingStartCommandDisposition {
        // Once nothing is recording and no capture phase is active, every command is accepted,
        // even one that reuses the active id.
        if (!recording && !activePhase.serviceCaptureActive)
            return RecordingStartCommandDisposition.ACCEPT
        // A repeat of the active attempt's id is replayed, not rejected, whether recording has
        // started or not.
        if (activeAttemptId == incomingAttemptId)
            return RecordingStartCommandDisposition.REPLAY_ACTIVE
        return if (recording)
            RecordingStartCommandDisposition.REJECT_ALREADY_RECORDING
        else
            RecordingStartCommandDisposition.REJECT_START_IN_PROGRESS
    }

    fun permissionRejection(
        callbackHasResults: Boolean,
        allGranted: Boolean,
        anyPermanentlyDenied: Boolean
    ): RecordingStartRejectReason? = when {
        // Missing results count as cancellation before grants are checked, and permanent denial
        // takes precedence over plain denial.
        !callbackHasResults -> RecordingStartRejectReason.PERMISSION_FLOW_CANCELED
        allGranted -> null
        anyPermanentlyDenied -> RecordingStartRejectReason.PERMISSION_PERMANENTLY_DENIED
        else -> RecordingStartRejectReason.PERMISSION_DENIED
    }

    /**
     * An unknown required type always fails. The check also needs three or more values, and a
     * timestamp equal to confirmationAfterNs passes.
     */
    fun validMagnetometerEvent(
        eventSensorType: Int,
        requiredSensorType: Int?,
        valueCount: Int,
        eventTimestampNs: Long,
        confirmationAfterNs: Long
    ): Boolean =
        requiredSensorType != null &&
            eventSensorType == requiredSensorType &&
            valueCount >= 3 &&
            eventTimestampNs >= confirmationAfterNs
}
