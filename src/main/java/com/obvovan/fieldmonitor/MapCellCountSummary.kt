/*
 * Builds a one-line status text of indexed, viewport and session cell counts plus a grid label.
 */
package com.obvovan.fieldmonitor

internal object MapCellCountSummary {
    fun format(model: CellLayerModel, gridLabel: String): String =
        "cells: indexed=${model.indexedLocalTotal} / viewport=${model.localInViewport} / " +
            "session=${model.currentSessionCells}; grid=$gridLabel"
}
