package com.obvovan.fieldmonitor

/**
 * Selects the coverage rendering for one cell.
 *
 * A cell gets a masked plan only when it declares `coverage_resolution == 8` and carries a
 * non-blank `coverage_mask_8x8`; the mask comes from the cache and may be null if it fails to
 * decode. Every other cell gets a full-square plan with a null mask.
 */
object CoverageMaskDrawPlanner {
    fun planFor(cell: MapCell, cache: CoverageMaskCache): CoverageMaskDrawPlan =
        if (cell.coverageMask8x8.isNullOrBlank() ||
            cell.coverageResolution != CoverageMask8x8.RESOLUTION
        ) {
            CoverageMaskDrawPlan(drawFullSquare = true, mask = null)
        } else {
            // A decode failure still yields drawFullSquare = false with a null mask, not a full
            // square.
            CoverageMaskDrawPlan(drawFullSquare = false, mask = cache.maskFor(cell))
        }
}
