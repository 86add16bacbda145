/*
 * Snapshot pairing a grid cell's center and size with device position, magnitude and sample time.
 */
package com.obvovan.fieldmonitor

data class LiveFieldCursor(
    val cellId: String,
    val cellCenterLat: Double,
    val cellCenterLon: Double,
    val deviceLat: Double,
    val deviceLon: Double,
    val cellSizeM: Double,
    val magnitudeUt: Double,
    val sampledAtElapsedMs: Long,
)
