/*
 * Pairs the selected cell record with the other layers holding its id.
 */
package com.obvovan.fieldmonitor

data class CellProvenance(
    val selected: MapCell,
    val otherLayers: List<CellLayer>,
)
