/*
 * Holds a latitude/longitude rectangle in degrees, checks whether a square cell overlaps it, snaps
 * its edges to a grid, and builds one from a center and radius in meters.
 */
package com.obvovan.fieldmonitor

import kotlin.math.cos

data class MapViewportBounds(
    val minLat: Double,
    val maxLat: Double,
    val minLon: Double,
    val maxLon: Double
) {
    init {
        require(minLat <= maxLat && minLon <= maxLon)
    }

    /**
     * The cell's square reaches half its size each way from its center, and a cell that only
     * touches an edge still counts as overlapping.
     */
    fun intersects(centerLat: Double, centerLon: Double, cellSizeDeg: Double): Boolean {
        val halfSize = cellSizeDeg / 2.0
        return centerLat + halfSize >= minLat &&
            centerLat - halfSize <= maxLat &&
            centerLon + halfSize >= minLon &&
            centerLon - halfSize <= maxLon
    }

    /**
     * Rounds each edge to the nearest multiple of stepDeg, so with the default step 10.0000004
     * becomes 10.0, within floating-point error.
     */
    fun quantized(stepDeg: Double = 0.000001): MapViewportBounds =
        MapViewportBounds(
            minLat = stepDeg * Math.rint(minLat / stepDeg),
            maxLat = stepDeg * Math.rint(maxLat / stepDeg),
            minLon = stepDeg * Math.rint(minLon / stepDeg),
            maxLon = stepDeg * Math.rint(maxLon / stepDeg)
        )

    companion object {
        fun aroundMeters(lat: Double, lon: Double, radiusM: Double): MapViewportBounds {
            val latDelta = radiusM / 111_320.0
            // The cosine is floored at 0.2, so near the poles lonDelta stays at most five times
            // latDelta.
            val lonDelta = radiusM / (111_320.0 * cos(Math.toRadians(lat)).coerceAtLeast(0.2))
            return MapViewportBounds(
                minLat = lat - latDelta,
                maxLat = lat + latDelta,
                minLon = lon - lonDelta,
                maxLon = lon + lonDelta
            )
        }
    }
}
