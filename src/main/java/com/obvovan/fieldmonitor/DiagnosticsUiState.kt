/*
 * Holds the diagnostics screen's level and subsystem filters and its expanded entries; a null
 * filter matches every entry, and toggle returns a new state rather than mutating.
 */
package com.obvovan.fieldmonitor

data class DiagnosticsUiState(
    val level: DiagnosticsLevel? = null,
    val subsystem: DiagnosticsSubsystem? = null,
    val expandedIds: Set<String> = emptySet(),
) {
    fun filtered(entries: List<DiagnosticsEntry>): List<DiagnosticsEntry> = entries.filter { entry ->
        (level == null || entry.level == level) && (subsystem == null || entry.subsystem == subsystem)
    }

    fun toggle(entryId: String): DiagnosticsUiState {
        val next = if (entryId in expandedIds) expandedIds - entryId else expandedIds + entryId
        return copy(expandedIds = next)
    }
}
