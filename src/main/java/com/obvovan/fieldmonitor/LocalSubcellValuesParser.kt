/*
 * Turns the coverage JSON's per-subcell value list into MapSubcellValue entries, but only when the
 * hex mask decodes and the coverage declares MagpkgWriter.SUBCELL_VALUE_POLICY. Parsing is
 * all-or-nothing: the first entry that is missing, mistyped or out of place makes the whole result
 * empty. It also converts an optional ISO-8601 timestamp to epoch milliseconds. The strictInt and
 * strictLong helpers accept only Int or Long JSON values.
 */
package com.obvovan.fieldmonitor

import com.obvovan.fieldmonitor.core.MagpkgWriter
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

internal object LocalSubcellValuesParser {
    fun parse(
        coverage: JSONObject?,
        coverageMaskHex: String?,
    ): List<MapSubcellValue> {
        // The mask is decoded first because every index is checked against it later; a null or
        // undecodable mask ends parsing before any JSON is read.
        val mask = CoverageMask8x8.decode(coverageMaskHex) ?: return emptyList()
        // A null coverage makes this comparison unequal too, so null coverage also yields an empty
        // list.
        if (coverage?.optString("subcell_value_policy") != MagpkgWriter.SUBCELL_VALUE_POLICY) {
            return emptyList()
        }
        val values = coverage.optJSONArray("subcell_values") ?: return emptyList()
        if (values.length() == 0) return emptyList()
        val parsed = mutableListOf<MapSubcellValue>()
        var previousIndex = -1
        for (index in 0 until values.length()) {
            val value = values.optJSONObject(index) ?: return emptyList()
            // A fractional number such as 5.0 or a string such as "5" fails strictInt and empties
            // the whole result.
            val subcell = value.opt("i").strictInt() ?: return emptyList()
            val medianNt = value.opt("median_nt").strictLong() ?: return emptyList()
            val sampleCount = value.opt("sample_count").strictInt() ?: return emptyList()
            val madNt = value.opt("mad_nt").strictLong() ?: return emptyList()
            // Any malformed entry invalidates the whole set: indices must be strictly
            // increasing and point at filled cells of the coverage mask.
            if (
                subcell !in 0 until CoverageMask8x8.CELL_COUNT ||
                subcell <= previousIndex ||
                sampleCount < 3 ||
                madNt < 0L ||
                !mask.isFilled(CoverageMask8x8.row(subcell), CoverageMask8x8.col(subcell))
            ) {
                return emptyList()
            }
            // The division converts nanotesla to microtesla: median_nt 48250 becomes 48.25 uT.
            parsed += MapSubcellValue(
                index = subcell,
                medianUt = medianNt / 1000.0,
                sampleCount = sampleCount,
                packageCount = 1,
                madUt = madNt / 1000.0,
            )
            previousIndex = subcell
        }
        return parsed
    }

    /**
     * Blank or unparsable text gives null, because runCatching absorbs the parse exception.
     */
    fun generatedAtMs(value: String?): Long? =
        value?.takeIf { it.isNotBlank() }?.let { generatedAt ->
            runCatching {
                Instant.parse(generatedAt).toEpochMilli()
            }
                .getOrNull()
        }

    /**
     * A Long is narrowed only when it fits in an Int; 3000000000 gives null.
     */
    private fun Any?.strictInt(): Int? = when (this) {
        is Int -> this
        is Long -> takeIf { it in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong() }?.toInt()
        else -> null
    }

    private fun Any?.strictLong(): Long? = when (this) {
        is Int -> toLong()
        is Long -> this
        else -> null
    }
}
