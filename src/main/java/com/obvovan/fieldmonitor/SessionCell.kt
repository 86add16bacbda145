/*
 * Immutable record pairing a cell id with lat, lon and sizeM values.
 */
package com.obvovan.fieldmonitor

data class SessionCell(
    val cellId: String,
    val lat: Double,
    val lon: Double,
    val sizeM: Double
)
