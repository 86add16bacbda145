/*
 * Holds one cell's accumulated coverage as built by CoverageAccumulator: hex mask, policy,
 * accuracy bucket, counts, subcell values.
 */
package com.obvovan.fieldmonitor.core

internal data class CoverageBlock(
    val maskHex: String,
    val coverageRadiusPolicy: String,
    val haccBucket: String,
    val sampleCount: Int,
    val subcellValues: List<SubcellValue>,
)
