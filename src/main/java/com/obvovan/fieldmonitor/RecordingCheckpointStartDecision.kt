package com.obvovan.fieldmonitor

/**
 * Start outcomes, one per load state, with Unreadable split by whether the user has acknowledged
 * it.
 */
enum class RecordingCheckpointStartDecision {
    /** No checkpoint exists; start recording with checkpointing. */
    START_WITH_CHECKPOINT,

    /** Valid checkpoint exists; caller must ask the user for a recovery action. */
    REQUIRE_RECOVERY_ACTION,

    /** Unreadable checkpoint requires explicit user acknowledgement before continuing. */
    REQUIRE_UNREADABLE_ACKNOWLEDGEMENT,

    /** Checkpoint is unreadable-but-acknowledged or its storage is unavailable; start without it. */
    START_WITHOUT_CHECKPOINT
}
