/*
 * Holds a parsed local package: cache key, optional summary, map cells and hash.
 */
package com.obvovan.fieldmonitor

data class ParsedLocalPackage(
    val key: LocalPackageCacheKey,
    val summary: BuildSummary?,
    val cells: List<MapCell>,
    val packageSha256: String? = null,
    val builtAtMs: Long = 0L,
    val valid: Boolean = true,
)
