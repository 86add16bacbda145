/*
 * Drawing options for the cursor: fill alpha, outline dashing and crosshair.
 */
package com.obvovan.fieldmonitor

data class LiveFieldCursorRenderStyle(
    val fillAlpha: Int,
    val dashedOutline: Boolean,
    val crosshair: Boolean,
)
