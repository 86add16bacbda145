package com.obvovan.fieldmonitor.core

import kotlin.math.abs
import kotlin.math.sign

/**
 * Detects coverage gaps: uncovered map cells that have already-covered
 * neighbors on opposite sides.
 *
 * Cell keys are expected in the "fl_<latIndex>_<lonIndex>" shape.
 * Unparseable keys are simply skipped, not thrown on.
 */
object CoverageHintEngine {

    private const val MIN_CELLS_FOR_HINT = 5

    fun findGap(coveredCellIds: Set<String>, currentCellId: String?): CoverageGapHint? {
        // A cheap early exit before parsing; the raw set can only shrink once unparseable keys are
        // dropped.
        if (coveredCellIds.size < MIN_CELLS_FOR_HINT) return null

        val covered = coveredCellIds
            .mapNotNull { CellIndex.parse(it) }
            .toSet()
        // Checked again because invalid keys may leave fewer than five real cells.
        if (covered.size < MIN_CELLS_FOR_HINT) return null

        // For each uncovered neighbor, track which directions (dLat, dLon) have
        // at least one already-covered cell touching it.
        val directionsByUncovered = mutableMapOf<CellIndex, MutableSet<Pair<Int, Int>>>()
        for (cell in covered) {
            for (dLat in -1..1) {
                for (dLon in -1..1) {
                    if (dLat == 0 && dLon == 0) continue
                    // The offset is stored as seen from the uncovered cell, so a covered cell at
                    // (dLat, dLon) means one lies that way; e.g. covered (2,3) marks (1,2) with
                    // (1,1).
                    val neighbor = CellIndex(cell.latIndex - dLat, cell.lonIndex - dLon)
                    if (neighbor in covered) continue
                    // Keyed by the uncovered cell, so its set collects one entry per distinct side
                    // that has covered cells.
                    directionsByUncovered.getOrPut(neighbor) { mutableSetOf() }.add(dLat to dLon)
                }
            }
        }

        val current = currentCellId?.let { CellIndex.parse(it) }

        return directionsByUncovered
            .mapNotNull { (cell, directions) ->
                // Only a cell with covered neighbors on opposite sides counts as a gap.
                if (directions.size >= 2 && hasOppositePair(directions)) {
                    Candidate(
                        cell = cell,
                        neighborCount = directions.size,
                        direction = directionFrom(current, cell),
                    )
                } else {
                    null
                }
            }
            .sortedWith(
                compareBy<Candidate> { current?.manhattanDistance(it.cell) ?: 0 }
                    .thenByDescending { it.neighborCount }
                    .thenBy { it.cell.latIndex }
                    .thenBy { it.cell.lonIndex },
            )
            .firstOrNull()
            ?.let { CoverageGapHint(it.cell.id(), it.direction, it.neighborCount) }
    }

    /**
     * True when some covered direction and its exact negation are both present, e.g. (1,0) with
     * (-1,0), or (1,1) with (-1,-1).
     */
    private fun hasOppositePair(directions: Set<Pair<Int, Int>>): Boolean =
        directions.any { (dLat, dLon) -> (-dLat to -dLon) in directions }

    /** Human-readable compass direction from current -> target, e.g. "NE". */
    private fun directionFrom(current: CellIndex?, target: CellIndex): String {
        if (current == null) return "nearby"
        // Only the sign is kept, so any distance gives a single eight-way heading such as "NE".
        val dNorth = (target.latIndex - current.latIndex).sign
        val dEast = (target.lonIndex - current.lonIndex).sign
        return when {
            dNorth == 0 && dEast == 0 -> "here"
            else -> {
                val ns = when {
                    dNorth > 0 -> "N"
                    dNorth < 0 -> "S"
                    else -> ""
                }
                val ew = when {
                    dEast > 0 -> "E"
                    dEast < 0 -> "W"
                    else -> ""
                }
                ns + ew
            }
        }
    }

    internal data class Candidate(
        val cell: CellIndex,
        val neighborCount: Int,
        val direction: String,
    )

    internal data class CellIndex(val latIndex: Int, val lonIndex: Int) {
        fun id(): String = "fl_${latIndex}_${lonIndex}"

        fun manhattanDistance(other: CellIndex): Int =
            abs(latIndex - other.latIndex) + abs(lonIndex - other.lonIndex)

        companion object {
            /** Parses "fl_<latIndex>_<lonIndex>"; returns null on anything else. */
            fun parse(cellId: String): CellIndex? {
                // A minus sign adds no "_"-separated part, so keys like "fl_-1_2" parse too.
                val parts = cellId.split("_")
                if (parts.size != 3 || parts[0] != "fl") return null
                val lat = parts[1].toIntOrNull() ?: return null
                val lon = parts[2].toIntOrNull() ?: return null
                return CellIndex(lat, lon)
            }
        }
    }
}
