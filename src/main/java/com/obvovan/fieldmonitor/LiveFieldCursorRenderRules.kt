/*
 * Fixed cursor look: transparent fill, dashed outline and crosshair.
 */
package com.obvovan.fieldmonitor

object LiveFieldCursorRenderRules {
    val style = LiveFieldCursorRenderStyle(
        fillAlpha = 0,
        dashedOutline = true,
        crosshair = true,
    )
}
