/*
 * Groups movement figures for one recording; each nullable field may be absent when that measure
 * is not given.
 */
package com.obvovan.fieldmonitor.core

data class MovementSummary(
    val speedBucketFractions: SpeedBucketFractions,
    val verticalRateBucketFractions: VerticalRateBucketFractions,
    val stepRhythmFraction: Double?,
    val totalExtentM: Double,
    val altitudeRangeM: Double?,
    val cellsPerMinute: Double?,
)
