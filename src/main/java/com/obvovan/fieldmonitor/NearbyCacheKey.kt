/*
 * Identifies one nearby query, and equality compares every field, including the exact coordinate
 * doubles.
 */
package com.obvovan.fieldmonitor

data class NearbyCacheKey(
    val endpoint: String,
    val tokenFingerprint: String,
    val queryLat: Double,
    val queryLon: Double,
    val radiusM: Double,
    val includesSubcellValues: Boolean
)
