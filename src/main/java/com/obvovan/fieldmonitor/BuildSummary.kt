/*
 * Holds one build's summary as an immutable value: counts, preformatted ranges, labels and gap
 * statistics.
 */
package com.obvovan.fieldmonitor

/**
 * Anchor fields default to zero, false and null, so callers may omit them.
 */
data class BuildSummary(
    val filename: String,
    val cells: Int,
    val samples: Int,
    val medianRangeUt: String,
    val confidenceRange: String,
    val solidCells: Int,
    val thinCells: Int,
    val qualityLabel: String,
    val verdict: String,
    val movementClass: String,
    val verdictReasons: String,
    val localTestOnly: Boolean,
    val gapCount: Int,
    val longestGapS: Double,
    val gridLabel: String,
    val anchors: Int = 0,
    val loopClosed: Boolean = false,
    val anchorDriftM: Double? = null,
)
