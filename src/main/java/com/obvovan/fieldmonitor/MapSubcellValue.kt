package com.obvovan.fieldmonitor

/**
 * 单个子格的统计值。
 */
data class MapSubcellValue(
    val index: Int,
    val medianUt: Double,
    val sampleCount: Int,
    val packageCount: Int? = null,
    val madUt: Double,
)
