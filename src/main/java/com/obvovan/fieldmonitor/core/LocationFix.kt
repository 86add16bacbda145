/*
 * Holds one timestamped position fix; altitude is optional, every other field is required.
 */
package com.obvovan.fieldmonitor.core

data class LocationFix(
    val timeMs: Double,
    val lat: Double,
    val lon: Double,
    val altitudeM: Double?,
    val horizontalAccuracyM: Double,
    val speedMps: Double,
)
