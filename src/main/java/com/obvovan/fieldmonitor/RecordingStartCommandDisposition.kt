/*
 * Outcomes RecordingStartPolicy.commandDisposition picks for an incoming start command.
 */
package com.obvovan.fieldmonitor

internal enum class RecordingStartCommandDisposition {
    ACCEPT,
    REPLAY_ACTIVE,
    REJECT_START_IN_PROGRESS,
    REJECT_ALREADY_RECORDING
}
