/*
 * Pure functions that build and read index snapshots without mutating them. upsertPackage merges a
 * parsed package's cells by key and caps the map around the package's mean centre. removePackage
 * drops cells tagged with one hash. query filters by the viewport or by a default radius around
 * the stored focus. Changes return a new snapshot with generation raised by one.
 */
package com.obvovan.fieldmonitor

import kotlin.math.pow

object LocalCellIndexPolicy {

    const val MAX_CELLS = 100_000
    const val DEFAULT_QUERY_RADIUS_M = 320.0

    /**
     * The key joins the cell id with the grid size in hex, so one id at two grid sizes stays
     * separate; a missing, non-finite or non-positive grid, or a blank id, gives null.
     */
    fun cellKey(cell: MapCell): String? {
        val grid = cell.gridCellSizeDeg?.takeIf { it.isFinite() && it > 0.0 } ?: return null
        if (cell.cellId.isBlank()) return null
        return "${cell.cellId}@${java.lang.Double.toHexString(grid)}"
    }

    fun upsertPackage(
        data: LocalCellIndexData,
        parsed: ParsedLocalPackage
    ): LocalCellIndexData? {
        // The hash must be exactly 64 lowercase hex characters; cells without a usable key are
        // dropped silently.
        val sha = parsed.packageSha256?.takeIf(::validSha256) ?: return null
        val taggedCells = parsed.cells.mapNotNull { cell ->
            cellKey(cell)?.let { key -> key to cell }
        }
        // Null rather than the input is returned for an invalid package or one with no keyable
        // cells.
        if (!parsed.valid || taggedCells.isEmpty()) return null

        // The focus is the plain mean of this package's cell centres, e.g. centres at lat 10 and
        // 12 give 11, and it replaces any earlier focus.
        val focusLat = taggedCells.map { (_, cell) -> cell.centerLat }.average()
        val focusLon = taggedCells.map { (_, cell) -> cell.centerLon }.average()
        val merged = data.cells.toMutableMap()
        for ((key, cell) in taggedCells.sortedBy { (key, _) -> key }) {
            val enriched = cell.copy(
                sourceLayer = CellLayer.LOCAL_BUBBLE,
                localPackageGeneratedAtMs = cell.localPackageGeneratedAtMs
                    ?: parsed.builtAtMs,
                localPackageSha256 = sha
            )
            val previous = merged[key]
            if (previous == null || shouldReplace(previous, enriched)) {
                merged[key] = enriched
            }
        }

        return LocalCellIndexData(
            cells = spatiallyBound(merged, focusLat, focusLon),
            indexedPackageShas = data.indexedPackageShas + sha,
            focusLat = focusLat,
            focusLon = focusLon,
            generation = data.generation + 1L
        )
    }

    fun removePackage(
        data: LocalCellIndexData,
        sha256: String
    ): LocalCellIndexData {
        // Only cells tagged with this hash go; copies from other packages that lost an earlier
        // merge are not restored.
        val filtered = data.cells.filterValues { it.localPackageSha256 != sha256 }
        // Nothing to remove: the same instance comes back and generation stays unchanged.
        if (filtered.size == data.cells.size && !data.indexedPackageShas.contains(sha256)) {
            return data
        }
        return data.copy(
            cells = filtered,
            indexedPackageShas = data.indexedPackageShas - sha256,
            generation = data.generation + 1L
        )
    }

    fun query(
        data: LocalCellIndexData,
        requestedBounds: MapViewportBounds?
    ): LocalCellIndexQuery {
        val focusedBounds = requestedBounds
            ?: if (data.focusLat != null && data.focusLon != null) {
                MapViewportBounds.aroundMeters(
                    lat = data.focusLat,
                    lon = data.focusLon,
                    radiusM = DEFAULT_QUERY_RADIUS_M
                )
            } else {
                // With no bounds and no focus, every cell passes the filter.
                null
            }
        val visible = data.cells.asSequence()
            .filter { (_, cell) ->
                val grid = cell.gridCellSizeDeg
                // Whenever bounds apply, cells without a grid size are hidden.
                focusedBounds == null || (
                    grid != null && focusedBounds.intersects(
                        centerLat = cell.centerLat,
                        centerLon = cell.centerLon,
                        cellSizeDeg = grid
                    )
                )
            }
            .sortedBy { it.key }
            .map { it.value }
            .toList()
        return LocalCellIndexQuery(
            totalCells = data.cells.size,
            cells = visible,
            generation = data.generation,
            available = true
        )
    }

    private fun shouldReplace(current: MapCell, candidate: MapCell): Boolean {
        // Missing timestamps rank oldest; on equal timestamps the lexically smaller hash wins, so
        // two packages settle the same way in either load order.
        val currentGeneratedAt = current.localPackageGeneratedAtMs ?: Long.MIN_VALUE
        val candidateGeneratedAt = candidate.localPackageGeneratedAtMs ?: Long.MIN_VALUE
        if (candidateGeneratedAt != currentGeneratedAt) {
            return candidateGeneratedAt > currentGeneratedAt
        }
        return (candidate.localPackageSha256 ?: "") < (current.localPackageSha256 ?: "")
    }

    // Over the limit, keeps the cells nearest the focus point (longitude scaled by latitude).
    private fun spatiallyBound(
        cells: Map<String, MapCell>,
        focusLat: Double,
        focusLon: Double
    ): Map<String, MapCell> {
        // Under the cap nothing is dropped; the map is only sorted by key.
        if (cells.size <= MAX_CELLS) return cells.toSortedMap()
        // The floor of 0.2 keeps longitude counting near the poles, e.g. at 80° latitude the
        // cosine is about 0.17 and is raised to 0.2.
        val coslat = kotlin.math.cos(Math.toRadians(focusLat)).coerceAtLeast(0.2)
        return cells.entries
            .sortedWith(
                compareBy<Map.Entry<String, MapCell>> { (_, cell) ->
                    val dLat = cell.centerLat - focusLat
                    val dLon = (cell.centerLon - focusLon) * coslat
                    // Squared distance ranks the same as distance; ties break by key, and the
                    // result keeps distance order rather than key order.
                    dLat.pow(2) + dLon.pow(2)
                }.thenBy { it.key }
            )
            .take(MAX_CELLS)
            .associate { it.toPair() }
    }

    private fun validSha256(value: String): Boolean =
        Regex("^[0-9a-f]{64}$").matches(value)
}
