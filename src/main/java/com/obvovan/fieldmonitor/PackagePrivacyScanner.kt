/*
 * Decides whether a JSON package payload may be shared given the active privacy zones. It checks
 * the schema and grid header, then tests each cell square and each GPS anchor against every zone,
 * returning Unsafe with a reason at the first hit. Every parse or validation failure is caught and
 * reported as MALFORMED. When zones are supplied or proof is required, Safe is returned only after
 * the whole document has passed.
 */
package com.obvovan.fieldmonitor

import com.obvovan.fieldmonitor.core.PrivacyZone
import com.obvovan.fieldmonitor.core.PrivacyZonePolicy
import org.json.JSONObject

internal object PackagePrivacyScanner {
    fun scan(
        payload: ByteArray,
        zones: List<PrivacyZone>,
        requireProofWithoutActiveZones: Boolean = false,
    ): PackagePrivacyScanResult {
        // With no zones and no proof required, the payload is never parsed, so even a malformed
        // package comes back Safe in this case.
        if (zones.isEmpty() && !requireProofWithoutActiveZones) return PackagePrivacyScanResult.Safe
        try {
            val root = JSONObject(String(payload, Charsets.UTF_8))
            // The schema is checked first so an unsupported version reports UNKNOWN_SCHEMA rather
            // than the MALFORMED that a later require would produce.
            if (strictString(root, "schema_version") !in SUPPORTED_MAGPKG_SCHEMA_VERSIONS) {
                return PackagePrivacyScanResult.Unsafe(PrivacyHoldReason.UNKNOWN_SCHEMA)
            }
            val grid = root.getJSONObject("grid")
            require(strictString(grid, "cell_encoding") == "obvovan_latlon_v1")
            require(strictString(grid, "crs") == "EPSG:4326")
            val cellSize = strictFiniteNumber(grid, "cell_size_deg")
            // Cell size must lie in (0, 1]; for example 0.0 or 1.5 fails the require and ends as
            // MALFORMED.
            require(cellSize > 0.0 && cellSize <= 1.0)
            val cells = root.getJSONArray("cells")
            // An empty cell list is rejected, so a package with nothing to check cannot pass as
            // Safe.
            require(cells.length() > 0)
            val seen = mutableSetOf<String>()
            for (i in 0 until cells.length()) {
                val cell = cells.getJSONObject(i)
                val id = strictString(cell, "cell_id")
                // Set.add returns false for a repeated cell_id, so a duplicate cell makes the
                // package MALFORMED.
                require(seen.add(id))
                require(PrivacyZonePolicy.validCellSquare(id, cellSize))
                // Returns at the first cell touching any zone; later cells are neither validated
                // nor checked.
                if (zones.any { PrivacyZonePolicy.cellSquareIntersects(it, id, cellSize) }) {
                    return PackagePrivacyScanResult.Unsafe(PrivacyHoldReason.INTERSECTION)
                }
            }
            // Anchors are optional. When present, each must be gps or local_xy, and any other mode
            // throws and becomes MALFORMED.
            if (root.has("anchor_observations")) {
                val anchors = root.getJSONArray("anchor_observations")
                for (i in 0 until anchors.length()) {
                    val anchor = anchors.getJSONObject(i)
                    when (strictString(anchor, "coordinate_mode")) {
                        "gps" -> {
                            val pose = anchor.getJSONObject("pose")
                            val lat = strictFiniteNumber(pose, "lat")
                            val lon = strictFiniteNumber(pose, "lon")
                            val accuracy = strictFiniteNumber(pose, "hacc_m")
                            require(lat in -90.0..90.0 && lon in -180.0..180.0 && accuracy >= 0.0)
                            // An accuracy of 0.0 passes the require above and is handed to the
                            // zone test together with the position.
                            if (zones.any { PrivacyZonePolicy.gpsCircleIntersects(it, lat, lon, accuracy) }) {
                                return PackagePrivacyScanResult.Unsafe(PrivacyHoldReason.INTERSECTION)
                            }
                        }
                        "local_xy" -> return PackagePrivacyScanResult.Unsafe(PrivacyHoldReason.LOCAL_XY_UNVERIFIABLE)
                        else -> error("unknown anchor coordinate mode")
                    }
                }
            }
            return PackagePrivacyScanResult.Safe
        } catch (e: Exception) {
            // Any structural violation makes the package unsafe to share.
            return PackagePrivacyScanResult.Unsafe(PrivacyHoldReason.MALFORMED)
        }
    }

    /**
     * Accepts only non-blank String values. A missing key throws from get, and a number or JSON
     * null fails the require; both end as MALFORMED.
     */
    private fun strictString(obj: JSONObject, key: String): String = obj.get(key).let {
        require(it is String && it.isNotBlank())
        it
    }

    /**
     * Rejects non-numbers, NaN and infinities; numeric strings such as "1.0" are not coerced.
     */
    private fun strictFiniteNumber(obj: JSONObject, key: String): Double {
        val value = obj.get(key)
        require(value is Number && value.toDouble().isFinite())
        return value.toDouble()
    }
}
