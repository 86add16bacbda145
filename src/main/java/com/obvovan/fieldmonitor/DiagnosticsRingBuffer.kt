/*
 * Keeps diagnostics entries oldest first, and after every replace or add trims from the oldest end
 * until both an entry-count limit and an encoded byte-size limit hold.
 */
package com.obvovan.fieldmonitor

class DiagnosticsRingBuffer(private val maxEntries: Int = DiagnosticsLog.MAX_ENTRIES, private val maxBytes: Int = DiagnosticsLog.MAX_PERSISTED_BYTES) {
    private val entries = mutableListOf<DiagnosticsEntry>()

    fun replace(restored: List<DiagnosticsEntry>) {
        entries.clear()
        entries += restored
        trim()
    }

    fun add(entry: DiagnosticsEntry) {
        entries += entry
        trim()
    }

    /**
     * asReversed is only a view, so toList copies it and callers don't see later changes.
     */
    fun newestFirst(): List<DiagnosticsEntry> = entries.asReversed().toList()
    fun oldestFirst(): List<DiagnosticsEntry> = entries.toList()
    fun clear() = entries.clear()
    fun encodedSizeBytes(): Int = DiagnosticsCodec.encode(entries).size

    private fun trim() {
        while (entries.size > maxEntries) {
            entries.removeAt(0)
        }
        // At least one entry is always kept, so a single oversized entry is shortened below
        // instead of dropped.
        while (entries.size > 1 && DiagnosticsCodec.encode(entries).size > maxBytes) {
            entries.removeAt(0)
        }
        if (entries.size == 1 && DiagnosticsCodec.encode(entries).size > maxBytes) {
            entries[0] = entries[0].copy(
                message = entries[0].message.take(1024),
                stackTrace = entries[0].stackTrace.take(4).map { it.take(512) },
            )
        }
    }
}
