/*
 * A circular privacy zone with its center in degrees, radius in meters, and STRICT or BALANCED
 * handling.
 */
package com.obvovan.fieldmonitor.core

data class PrivacyZone(
    val id: String,
    val centerLat: Double,
    val centerLon: Double,
    val radiusM: Double,
    val mode: PrivacyZoneMode = PrivacyZoneMode.STRICT,
    val label: String = "",
)
