/*
 * Describes one recording-start request: a UUID attemptId, a short hex attemptRef, the start kind,
 * and the flags and consent version given at creation. create gives each new attempt fresh
 * identifiers and sets phase to READY_TO_DISPATCH, with dispatchPerformed left false.
 */
package com.obvovan.fieldmonitor

import java.util.UUID

internal data class RecordingStartAttempt(
    val attemptId: String,
    val attemptRef: String,
    val kind: RecordingStartKind,
    val vehicleGrid: Boolean,
    val consentAcknowledged: Boolean,
    val consentPolicyVersion: String,
    val unreadableAcknowledged: Boolean,
    val phase: RecordingStartPhase,
    val dispatchPerformed: Boolean = false
) {
    companion object {
        private const val ATTEMPT_REF_LENGTH = 8

        fun create(
            kind: RecordingStartKind,
            vehicleGrid: Boolean,
            consentAcknowledged: Boolean,
            consentPolicyVersion: String,
            unreadableAcknowledged: Boolean
        ): RecordingStartAttempt =
            RecordingStartAttempt(
                attemptId = UUID.randomUUID().toString(),
                attemptRef = UUID.randomUUID().toString()
                    .replace("-", "")
                    .take(ATTEMPT_REF_LENGTH),
                kind = kind,
                vehicleGrid = vehicleGrid,
                consentAcknowledged = consentAcknowledged,
                consentPolicyVersion = consentPolicyVersion,
                unreadableAcknowledged = unreadableAcknowledged,
                phase = RecordingStartPhase.READY_TO_DISPATCH
            )
    }
}
