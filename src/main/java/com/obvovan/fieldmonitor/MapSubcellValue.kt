package com.obvovan.fieldmonitor

/**
 * The statistics of one subcell.
 */
data class MapSubcellValue(
    val index: Int,
    val medianUt: Double,
    val sampleCount: Int,
    val packageCount: Int? = null,
    val madUt: Double,
)
