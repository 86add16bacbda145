/*
 * Stores a nearby-cell query result with its timing and formats a one-line status that leaves out
 * the age when nothing was fetched or no cells came back.
 */
package com.obvovan.fieldmonitor

data class LabNearbySnapshot(
    val cells: List<LabNearbyCell> = emptyList(),
    val fetchedAtMs: Long = 0L,
    val expiresAtMs: Long = 0L,
    val queryLat: Double? = null,
    val queryLon: Double? = null,
    val includesSubcellValues: Boolean = false,
    val subcellValueMergePolicy: Map<String, String>? = null,
    val message: String = "Lab nearby idle",
) {
    fun displayText(nowElapsedMs: Long): String =
        if (fetchedAtMs <= 0L || cells.isEmpty()) {
            "${cells.size} cells; $message"
        } else {
            // Integer division truncates, so a fetch at 1000 read at 3500 shows 2s, and a clock
            // behind the fetch time shows 0s.
            val age = ((nowElapsedMs - fetchedAtMs).coerceAtLeast(0L)) / 1000
            "${cells.size} cells, ${age}s ago; $message"
        }
}
