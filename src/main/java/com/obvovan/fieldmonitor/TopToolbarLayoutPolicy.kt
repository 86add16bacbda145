/*
 * Splits the screen height into a toolbar band under the top inset and a content band ending at
 * the bottom inset. The require calls throw IllegalArgumentException on non-positive heights or
 * negative insets.
 */
package com.obvovan.fieldmonitor

internal object TopToolbarLayoutPolicy {
    fun bands(
        screenHeightPx: Int,
        topInsetPx: Int,
        bottomInsetPx: Int,
        toolbarHeightPx: Int
    ): Pair<VerticalUiBand, VerticalUiBand> {
        require(screenHeightPx > 0)
        require(topInsetPx >= 0 && bottomInsetPx >= 0 && toolbarHeightPx > 0)
        val screenBottom = screenHeightPx - bottomInsetPx
        // The toolbar is clipped at the bottom inset. For example, height 100 with top inset 90
        // and toolbar 20 gives a toolbar of 90..100 and an empty content band of 100..100.
        val toolbar = VerticalUiBand(topInsetPx, (topInsetPx + toolbarHeightPx).coerceAtMost(screenBottom))
        return toolbar to VerticalUiBand(toolbar.bottom, screenBottom.coerceAtLeast(toolbar.bottom))
    }
}
