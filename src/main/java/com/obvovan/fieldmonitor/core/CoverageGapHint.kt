package com.obvovan.fieldmonitor.core

/** A coverage gap hint for a cell. */
data class CoverageGapHint(
    val cellId: String,
    val direction: String,
    val neighborCount: Int,
)
