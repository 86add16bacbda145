/*
 * While recording, the active recording's vehicle-grid flag decides; otherwise the user's selected
 * flag decides.
 */
package com.obvovan.fieldmonitor

object LiveFieldCursorGridPolicy {
    fun usesVehicleGrid(
        recording: Boolean,
        activeRecordingVehicleGrid: Boolean,
        selectedVehicleGrid: Boolean,
    ): Boolean = if (recording) activeRecordingVehicleGrid else selectedVehicleGrid
}
