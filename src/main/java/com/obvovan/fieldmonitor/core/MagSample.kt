/*
 * Holds one timestamped three-axis magnetometer reading as plain doubles.
 */
package com.obvovan.fieldmonitor.core

data class MagSample(
    val timeMs: Double,
    val xUt: Double,
    val yUt: Double,
    val zUt: Double,
)
