package com.obvovan.fieldmonitor

object RecordingCheckpointStartPolicy {

    /**
     * Decides how recording may start for the given checkpoint load state.
     * It never deletes or rewrites the persisted checkpoint.
     */
    fun decide(
        state: RecordingCheckpointLoadState,
        unreadableAcknowledged: Boolean
    ): RecordingCheckpointStartDecision =
        when (state) {
            // A valid checkpoint never starts recording directly, so an interrupted session is not
            // silently overwritten.
            RecordingCheckpointLoadState.Absent -> RecordingCheckpointStartDecision.START_WITH_CHECKPOINT
            is RecordingCheckpointLoadState.PresentValid -> RecordingCheckpointStartDecision.REQUIRE_RECOVERY_ACTION
            is RecordingCheckpointLoadState.Unreadable ->
                if (unreadableAcknowledged) RecordingCheckpointStartDecision.START_WITHOUT_CHECKPOINT
                else RecordingCheckpointStartDecision.REQUIRE_UNREADABLE_ACKNOWLEDGEMENT

            is RecordingCheckpointLoadState.StorageInitFailure -> RecordingCheckpointStartDecision.START_WITHOUT_CHECKPOINT
        }
}
