/*
 * Decides what the map draws: QA circles only when requested and the mode is not FIELD, and under
 * FIELD a visual chosen from the cell's subcell value state.
 */
package com.obvovan.fieldmonitor

object BubbleMapRenderRules {
    fun qaCirclesEnabled(mode: BubbleMapMode, requested: Boolean): Boolean =
        requested && mode != BubbleMapMode.FIELD

    /** [FieldCellVisual] for a cell under [BubbleMapMode.FIELD]. */
    fun fieldVisual(cell: MapCell): FieldCellVisual = when (cell.subcellValueState) {
        SubcellValueState.INCLUDED -> FieldCellVisual.VALUE_RECTS
        SubcellValueState.OMITTED -> FieldCellVisual.OMITTED_MARKER
        SubcellValueState.ABSENT -> FieldCellVisual.OUTLINE_ONLY
    }
}
