/*
 * Start kinds a RecordingStartAttempt carries, fixed when create runs.
 */
package com.obvovan.fieldmonitor

internal enum class RecordingStartKind {
    NEW_SESSION,
    RESUME_CHECKPOINT
}
