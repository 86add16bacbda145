package com.obvovan.fieldmonitor

/**
 * Outcome of an index change: success, cell count and optional reason code.
 */
data class LocalCellIndexUpdate(
    val success: Boolean,
    val indexedCells: Int = 0,
    val reasonCode: String? = null
)
