package com.obvovan.fieldmonitor.core

// SKELETON: replaced by the core/ package-building issue.

fun metersToCellSizeDeg(meters: Double): Double = meters / 111_320.0

internal fun subcellFor(lat: Double, lon: Double, cellSizeDeg: Double): Pair<Int, Int> = TODO()

internal fun haccBucketFor(haccM: Double): HaccBucket? = TODO()

internal fun medianIntHalfUp(values: List<Int>): Int = TODO()

internal fun filterLocationFixes(fixes: List<LocationFix>): List<LocationFix> = TODO()

internal fun interpolateLocation(timeMs: Double, fixes: List<LocationFix>): LocationFix? = TODO()

internal fun aggregatePhoneWalkSegments(
    segments: List<RetainedSegment>,
    cellSizeDeg: Double,
    targetMagnitudeUt: Double,
    cellSizeM: Double,
): List<AggregateCell> = TODO()

internal fun movementSummaryForSegments(
    segments: List<RetainedSegment>,
    cells: List<AggregateCell>,
): MovementSummary? = TODO()

internal fun recordingHealthForSegments(segments: List<RetainedSegment>): RecordingHealth? = TODO()
