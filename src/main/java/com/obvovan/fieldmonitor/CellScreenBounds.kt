/*
 * Screen-space rectangle of one map cell, with its centre stored alongside the edges.
 */
package com.obvovan.fieldmonitor

data class CellScreenBounds(
    val cellId: String,
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
    val centerX: Float,
    val centerY: Float,
)
