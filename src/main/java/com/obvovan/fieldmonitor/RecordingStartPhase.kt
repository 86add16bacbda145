/*
 * Stages of a recording start, with two groupings. serviceCaptureActive covers the five phases
 * from REQUEST_ACCEPTED to WAITING_MAGNETOMETER_EVENT, and activityPending covers the three up to
 * DISPATCHED. IDLE, RECORDING, REJECTED and INTERRUPTED belong to neither group.
 */
package com.obvovan.fieldmonitor

enum class RecordingStartPhase {
    IDLE,
    WAITING_PERMISSION,
    READY_TO_DISPATCH,
    DISPATCHED,
    REQUEST_ACCEPTED,
    FOREGROUND_ACTIVE,
    VALIDATING,
    MAGNETOMETER_REGISTERING,
    WAITING_MAGNETOMETER_EVENT,
    RECORDING,
    REJECTED,
    INTERRUPTED;

    val serviceCaptureActive: Boolean
        get() =
            this == REQUEST_ACCEPTED ||
                this == FOREGROUND_ACTIVE ||
                this == VALIDATING ||
                this == MAGNETOMETER_REGISTERING ||
                this == WAITING_MAGNETOMETER_EVENT

    val activityPending: Boolean
        get() = this == WAITING_PERMISSION || this == READY_TO_DISPATCH || this == DISPATCHED
}
