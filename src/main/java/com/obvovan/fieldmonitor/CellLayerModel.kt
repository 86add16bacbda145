/*
 * Merges three layers of map cells (lab nearby, local bubble, live) into one record per cell id,
 * honouring each layer's visibility flag, and tracks which visible cell is selected. renderCells
 * settles conflicts by layer precedence, while renderFieldCells prefers records that carry subcell
 * values. Selection and provenance are both resolved against these merged lists, so a hidden layer
 * can never hold the selection.
 */
package com.obvovan.fieldmonitor

/**
 * localInViewport and currentSessionCells default from the list sizes only when the model is
 * built; copy keeps their old values unless they are passed again.
 */
data class CellLayerModel(
    val live: List<MapCell> = emptyList(),
    val localBubble: List<MapCell> = emptyList(),
    val labNearby: List<MapCell> = emptyList(),
    val showLive: Boolean = true,
    val showLocalBubble: Boolean = true,
    val showLabNearby: Boolean = true,
    val selectedCellId: String? = null,
    val indexedLocalTotal: Int = 0,
    val localInViewport: Int = localBubble.size,
    val currentSessionCells: Int = live.size,
    val generation: Long = 0L,
) {
    fun renderCells(): List<MapCell> {
        // Overwriting a key keeps its first position, so a live cell replacing a lab cell stays
        // where the lab cell was.
        val ordered = linkedMapOf<String, MapCell>()
        if (showLabNearby) {
            // putIfAbsent keeps the first lab record per id, while the later layers overwrite,
            // giving live over local over lab.
            labNearby.forEach { cell -> ordered.putIfAbsent(cell.cellId, cell) }
        }
        if (showLocalBubble) {
            localWinners().forEach { cell -> ordered[cell.cellId] = cell }
        }
        if (showLive) {
            // If the same id appears twice in live, the later record wins.
            live.forEach { cell -> ordered[cell.cellId] = cell }
        }
        return ordered.values.toList()
    }

    /**
     * For each visible cell, prefers a layer record carrying included subcell
     * values, then one whose subcell values are marked omitted, and otherwise
     * falls back to the cell chosen by [renderCells].
     */
    fun renderFieldCells(): List<MapCell> {
        val renderedById = renderCells().associateBy { it.cellId }
        val live = if (showLive) live.groupBy { it.cellId } else emptyMap()
        val local = if (showLocalBubble) localWinners().associateBy { it.cellId } else emptyMap()
        val lab = if (showLabNearby) labNearby.groupBy { it.cellId }.mapValues { it.value.first() } else emptyMap()
        val cellIds = linkedSetOf<String>()
        cellIds.addAll(renderedById.keys)
        cellIds.addAll(live.keys); cellIds.addAll(local.keys); cellIds.addAll(lab.keys)
        return cellIds.mapNotNull { cellId ->
            val candidates = buildList {
                addAll(live[cellId].orEmpty())
                local[cellId]?.let(::add)
                lab[cellId]?.let(::add)
            }
            // An INCLUDED record with an empty value list is skipped and falls through to OMITTED.
            candidates.firstOrNull {
                it.subcellValueState == SubcellValueState.INCLUDED && it.subcellValues.isNotEmpty()
            }
                ?: candidates.firstOrNull { it.subcellValueState == SubcellValueState.OMITTED }
                ?: renderedById[cellId]
        }
    }

    fun layersFor(cellId: String): List<MapCell> =
        (live + localBubble + labNearby).filter { it.cellId == cellId }

    /**
     * Ids that are not currently rendered, whether hidden or unknown, clear the selection to null.
     */
    fun select(cellId: String?): CellLayerModel =
        copy(selectedCellId = cellId?.takeIf { id -> renderCells().any { it.cellId == id } })

    /**
     * A null id clears the selection. Tapping the current cell toggles it off;
     * tapping another visible cell selects that one instead.
     */
    fun toggleSelection(cellId: String?): CellLayerModel {
        val requested = cellId?.takeIf { it != selectedCellId }
        return select(requested)
    }

    fun selectedProvenance(
        mode: BubbleMapMode = BubbleMapMode.VALUE,
    ): CellProvenance? {
        val id = selectedCellId ?: return null
        // FIELD mode can pick a different record than VALUE mode, which changes the sourceLayer
        // that is excluded below.
        val cell = (if (mode == BubbleMapMode.FIELD) renderFieldCells() else renderCells())
            .firstOrNull { it.cellId == id } ?: return null
        // layersFor ignores the show flags, so hidden layers are still listed.
        return CellProvenance(cell, layersFor(id).map { it.sourceLayer }.filterNot { it == cell.sourceLayer }.distinct())
    }

    /**
     * The newest localPackageGeneratedAtMs wins and a missing timestamp ranks last. Ties go to the
     * smaller filename, with null treated as empty.
     */
    private fun localWinners(): List<MapCell> = localBubble
        .groupBy { it.cellId }
        .values
        .map { records ->
            records.sortedWith(
                compareByDescending<MapCell> { it.localPackageGeneratedAtMs ?: Long.MIN_VALUE }
                    .thenBy { it.localPackageFilename.orEmpty() },
            ).first()
        }
}
