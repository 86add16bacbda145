/*
 * Chooses which sensors the display monitors. Resume state and the current screen give a requested
 * profile, and recording then forces all sensors.
 */
package com.obvovan.fieldmonitor

object DisplayMonitoringPolicy {
    fun requestedProfile(
        resumed: Boolean,
        surface: DisplayMonitoringSurface,
        liveCursorEnabled: Boolean,
    ): DisplayMonitoringProfile = when {
        !resumed -> DisplayMonitoringProfile.OFF
        surface == DisplayMonitoringSurface.MAP ->
            if (liveCursorEnabled) DisplayMonitoringProfile.LIVE_CURSOR else DisplayMonitoringProfile.OFF
        surface == DisplayMonitoringSurface.CAPTURE ||
            surface == DisplayMonitoringSurface.FIELD ||
            surface == DisplayMonitoringSurface.SENSORS -> DisplayMonitoringProfile.ALL_SENSORS
        else -> DisplayMonitoringProfile.OFF
    }

    fun actualProfile(
        requested: DisplayMonitoringProfile,
        recording: Boolean,
        recordingStartActive: Boolean = false,
    ): DisplayMonitoringProfile =
        if (recording || recordingStartActive) DisplayMonitoringProfile.ALL_SENSORS else requested
}
