/*
 * Holds one subcell's index, sample count, median and MAD values in nT.
 */
package com.obvovan.fieldmonitor.core

data class SubcellValue(
    val index: Int,
    val medianNt: Int,
    val sampleCount: Int,
    val madNt: Int,
)
