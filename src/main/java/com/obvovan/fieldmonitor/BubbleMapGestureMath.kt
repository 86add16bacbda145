/*
 * Computes the pan shift that keeps the content under a pinch focus fixed on screen while zooming.
 */
package com.obvovan.fieldmonitor

object BubbleMapGestureMath {
    fun anchoredZoomPanDelta(
        currentPanX: Double,
        currentPanY: Double,
        widthPx: Double,
        heightPx: Double,
        focusX: Double,
        focusY: Double,
        appliedScaleFactor: Double,
    ): Pair<Double, Double> {
        val shrink = 1.0 - appliedScaleFactor
        val anchorX = focusX - widthPx / 2.0 - currentPanX
        val anchorY = focusY - heightPx / 2.0 - currentPanY
        // For a focus 100px right of the panned center and a factor of 2, shrink is -1, so the pan
        // moves by -100.
        return anchorX * shrink to anchorY * shrink
    }
}
