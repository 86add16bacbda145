/*
 * Implementers supply a coordinate frame together with their cached map cells.
 */
package com.obvovan.fieldmonitor

interface WorldCellProvider {
    val coordinateFrame: CoordinateFrame
    fun cachedCells(): List<MapCell>
}
