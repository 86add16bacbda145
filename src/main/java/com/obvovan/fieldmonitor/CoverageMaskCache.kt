package com.obvovan.fieldmonitor

/**
 * Decodes each mask once per cell id and encoded payload. Only cells that declare coverage
 * resolution 8 are eligible; a missing resolution is not treated as 8.
 */
class CoverageMaskCache {
    private data class CacheKey(val cellId: String, val encoded: String)

    /**
     * Keyed by both id and payload, so a changed payload for the same cell is decoded afresh.
     * getOrPut treats a stored null as absent, so an undecodable payload is decoded and counted
     * again on every call.
     */
    private val decoded = LinkedHashMap<CacheKey, CoverageMask8x8?>()
    var decodeCount: Int = 0
        private set

    fun maskFor(cell: MapCell): CoverageMask8x8? {
        // A null or other resolution is rejected even when a mask string is present.
        if (cell.coverageResolution != CoverageMask8x8.RESOLUTION) return null
        val encoded = cell.coverageMask8x8?.takeIf { it.isNotBlank() } ?: return null
        return decoded.getOrPut(CacheKey(cell.cellId, encoded)) {
            decodeCount += 1
            CoverageMask8x8.decode(encoded)
        }
    }
}
