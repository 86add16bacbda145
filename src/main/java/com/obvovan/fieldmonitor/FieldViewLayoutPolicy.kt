/*
 * Computes the field view's vertical pixel layout from screen height, density, font scale and
 * system insets. The HUD starts at the top inset, the camera takes what is left above the bottom
 * inset, and the close button is placed inside the camera band. Every band is clamped so its
 * bottom never goes above its top.
 */
package com.obvovan.fieldmonitor

import kotlin.math.max

object FieldViewLayoutPolicy {
    const val HUD_MIN_HEIGHT_DP = 48
    const val CLOSE_WIDTH_DP = 82
    private const val CLOSE_MIN_HEIGHT_DP = 44
    const val CLOSE_MARGIN_DP = 8

    fun bounds(
        screenHeightPx: Int,
        density: Float,
        fontScale: Float,
        topInsetPx: Int,
        bottomInsetPx: Int,
    ): FieldViewChromeBounds {
        // Zero or negative sizes and scales fail here rather than producing empty or inverted
        // bands.
        require(screenHeightPx > 0 && density > 0f && fontScale > 0f)

        // HUD sits under the top inset, the camera fills the rest, the close button hangs inside the camera band.
        val hudHeight = max(
            dp(HUD_MIN_HEIGHT_DP, density),
            dp((32f * fontScale).toInt(), density),
        )
        val contentBottom = screenHeightPx - bottomInsetPx
        val hud = VerticalUiBand(
            top = topInsetPx,
            bottom = (topInsetPx + hudHeight).coerceAtMost(contentBottom),
        )
        // When the insets overlap, coercing keeps the camera band at zero height instead of
        // inverted.
        val camera = VerticalUiBand(top = hud.bottom, bottom = contentBottom.coerceAtLeast(hud.bottom))
        // A camera band shorter than the margin gives a close band of zero height at the camera
        // bottom.
        val closeTop = (camera.top + dp(CLOSE_MARGIN_DP, density)).coerceAtMost(camera.bottom)
        val closeHeight = max(
            dp(CLOSE_MIN_HEIGHT_DP, density),
            dp((fontScale * 28f).toInt(), density),
        )
        val close = VerticalUiBand(
            top = closeTop,
            bottom = (closeTop + closeHeight).coerceAtMost(camera.bottom),
        )
        return FieldViewChromeBounds(hud = hud, camera = camera, close = close)
    }

    /**
     * Truncation toward zero, so 44 dp at density 1.5 gives 66 px.
     */
    private fun dp(value: Int, density: Float): Int = (value * density).toInt()
}
