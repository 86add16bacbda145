/*
 * Holds the result of CoverageMaskDrawPlanner.planFor; the mask can be null even when
 * drawFullSquare is false.
 */
package com.obvovan.fieldmonitor

data class CoverageMaskDrawPlan(
    val drawFullSquare: Boolean,
    val mask: CoverageMask8x8?,
)
