/*
 * Result of a viewport cell query; available is false when the index can't be read.
 */
package com.obvovan.fieldmonitor

data class LocalCellIndexQuery(
    val totalCells: Int = 0,
    val cells: List<MapCell> = emptyList(),
    val generation: Long = 0L,
    val available: Boolean = true
)
