/*
 * Holds one cell's aggregated summary: a median with sample count, confidence, spread measures,
 * penalty scores and optional altitude. The six trailing fields default to null or empty, so
 * callers may leave out coverage data.
 */
package com.obvovan.fieldmonitor.core

data class AggregateCell(
    val cellId: String,
    val medianNt: Double,
    val sampleCount: Int,
    val confidence: Double,
    val timeBucket: String,
    val madNt: Double,
    val inCellVarianceNt2: Double,
    val sampleCountScore: Double,
    val variancePenalty: Double,
    val jumpPenalty: Double,
    val filteredFraction: Double,
    val medianAltitudeM: Double?,
    val altitudeSource: String?,
    val coverageMaskHex: String? = null,
    val coverageRadiusPolicy: String? = null,
    val haccBucket: String? = null,
    val coverageSampleCount: Int? = null,
    val subcellValues: List<SubcellValue> = emptyList()
)
