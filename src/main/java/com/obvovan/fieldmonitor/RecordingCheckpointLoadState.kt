/*
 * Describes the outcome of loading a stored recording checkpoint: nothing stored, a decoded
 * checkpoint, unreadable content, or unavailable storage.
 */
package com.obvovan.fieldmonitor

sealed class RecordingCheckpointLoadState {
    object Absent : RecordingCheckpointLoadState()
    data class PresentValid(val checkpoint: RecordingCheckpoint) : RecordingCheckpointLoadState()
    data class Unreadable(val reasonCode: String, val cause: Throwable? = null) : RecordingCheckpointLoadState()
    data class StorageInitFailure(val reasonCode: String, val cause: Throwable? = null) : RecordingCheckpointLoadState()
}
