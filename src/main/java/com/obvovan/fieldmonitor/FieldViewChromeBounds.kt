/*
 * Holds the pixel bands for the field view's HUD, camera and close button.
 */
package com.obvovan.fieldmonitor

data class FieldViewChromeBounds(
    val hud: VerticalUiBand,
    val camera: VerticalUiBand,
    val close: VerticalUiBand,
)
