/*
 * Immutable index snapshot: keyed cells, indexed package hashes, focus point, change counter.
 */
package com.obvovan.fieldmonitor

data class LocalCellIndexData(
    val cells: Map<String, MapCell> = emptyMap(),
    val indexedPackageShas: Set<String> = emptySet(),
    val focusLat: Double? = null,
    val focusLon: Double? = null,
    val generation: Long = 0L,
)
