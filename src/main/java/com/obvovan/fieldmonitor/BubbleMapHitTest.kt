/*
 * Turns drawn cells into square screen bounds and resolves a tap to the closest cell, measuring to
 * each square's edge rather than its center. boundsFor builds the bounds that nearestCell then
 * searches.
 */
package com.obvovan.fieldmonitor

object BubbleMapHitTest {
    /** Square bounds around the cell's center, extending [radiusPx] on each side. */
    fun boundsFor(
        cellId: String,
        centerX: Float,
        centerY: Float,
        radiusPx: Float,
    ): CellScreenBounds =
        CellScreenBounds(
            cellId = cellId,
            left = centerX - radiusPx,
            top = centerY - radiusPx,
            right = centerX + radiusPx,
            bottom = centerY + radiusPx,
            centerX = centerX,
            centerY = centerY,
        )

    /**
     * A tap inside a square has distance zero, and cells farther than missRadiusPx are dropped.
     * Ties, such as overlapping squares that both contain the tap, go to the nearer center. The
     * result is null when nothing is in reach.
     */
    fun nearestCell(bounds: List<CellScreenBounds>, x: Float, y: Float, missRadiusPx: Float): String? =
        bounds
            .asSequence()
            .map { cell -> cell to distanceFromBounds(cell, x, y) }
            .filter { (_, distance) -> distance <= missRadiusPx }
            .minWithOrNull(compareBy<Pair<CellScreenBounds, Float>> { it.second }.thenBy { centerDistance(it.first, x, y) })
            ?.first
            ?.cellId

    /**
     * Gap per axis to the nearest edge: a tap at x=5 with left=10 gives dx=5, and a tap within the
     * horizontal span gives 0.
     */
    private fun distanceFromBounds(cell: CellScreenBounds, x: Float, y: Float): Float {
        val dx = when {
            x < cell.left -> cell.left - x
            x > cell.right -> x - cell.right
            else -> 0f
        }
        val dy = when {
            y < cell.top -> cell.top - y
            y > cell.bottom -> y - cell.bottom
            else -> 0f
        }
        return kotlin.math.hypot(dx.toDouble(), dy.toDouble()).toFloat()
    }

    private fun centerDistance(cell: CellScreenBounds, x: Float, y: Float): Float =
        kotlin.math.hypot((x - cell.centerX).toDouble(), (y - cell.centerY).toDouble()).toFloat()
}
