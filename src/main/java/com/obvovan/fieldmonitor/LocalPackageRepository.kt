/*
 * Keeps parsed local package JSON files in memory, keyed by absolute path, and reparses a file
 * only when its size, its modification time or its ".synced" receipt changes. refresh takes the
 * current file list, drops entries for files no longer listed, parses new or changed files through
 * the parser, and returns a copied snapshot with the number of parses done. Parsing hashes the raw
 * bytes, turns cell ids into grid centres, attaches per-cell statuses from the receipt and builds
 * a summary. An exception during parsing yields an invalid package instead of propagating.
 */
package com.obvovan.fieldmonitor

import java.io.File
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * The parser can be replaced; the default is parsePackage, which catches exceptions itself and
 * returns an invalid package instead.
 */
internal class LocalPackageRepository(
    private val parser: (File, LocalPackageCacheKey) -> ParsedLocalPackage = ::parsePackage
) {
    /**
     * Insertion-ordered so snapshots list packages in the order files were first seen; only
     * refresh mutates it, under the instance lock.
     */
    private val cache = linkedMapOf<String, ParsedLocalPackage>()

    /**
     * Serialising refresh keeps the prune, reparse and copy steps from interleaving on the shared
     * cache.
     */
    @Synchronized
    fun refresh(files: List<File>): LocalPackageRepositorySnapshot {
        val currentPaths = files.mapTo(linkedSetOf()) { it.absolutePath }
        // Removing through the keys view deletes the map entries, so files that disappeared drop
        // out of the next snapshot.
        cache.keys.retainAll(currentPaths)
        var parseCount = 0
        for (file in files) {
            val key = cacheKey(file)
            val cached = cache[file.absolutePath]
            // A missing entry or any key inequality forces a reparse; invalid results are cached
            // too, so a broken file is not retried until its key changes.
            if (cached?.key != key) {
                cache[file.absolutePath] = parser(file, key)
                parseCount++
            }
        }
        // toMap copies the cache, so later refreshes do not alter a snapshot already handed out.
        return LocalPackageRepositorySnapshot(
            packagesByPath = cache.toMap(),
            parseCount = parseCount
        )
    }

    companion object {
        /**
         * A missing receipt records -1 for both receipt fields, so creating, touching or deleting
         * the receipt changes the key and forces a reparse.
         */
        fun cacheKey(file: File): LocalPackageCacheKey {
            val receipt = File("${file.absolutePath}.synced")
            return LocalPackageCacheKey(
                path = file.absolutePath,
                size = file.length(),
                modifiedMs = file.lastModified(),
                receiptSize = if (receipt.exists()) receipt.length() else -1L,
                receiptModifiedMs = if (receipt.exists()) receipt.lastModified() else -1L
            )
        }

        /**
         * Bypasses the cache and always parses.
         */
        internal fun parseFile(file: File): ParsedLocalPackage = parsePackage(file, cacheKey(file))

        /**
         * Any failure, such as unreadable bytes, malformed JSON or a missing "cells" array, yields
         * a package with valid = false and no cells instead of throwing.
         */
        private fun parsePackage(
            file: File,
            key: LocalPackageCacheKey
        ): ParsedLocalPackage {
            return try {
                val bytes = file.readBytes()
                // Hashes the bytes before decoding; masking to 0..255 gives two lower-case hex
                // digits per byte.
                val packageSha256 = MessageDigest.getInstance("SHA-256").digest(bytes)
                    .joinToString("") { "%02x".format(it.toInt() and 0xff) }
                val root = JSONObject(String(bytes, Charsets.UTF_8))
                val grid = root.optJSONObject("grid")
                val cellSizeCandidate = grid?.optDouble("cell_size_deg") ?: Double.NaN
                // A missing, non-finite or non-positive degree size becomes null, and then no
                // cells are built although the summary still is.
                val cellSizeDeg = cellSizeCandidate
                    .takeIf { it.isFinite() && it > 0.0 }
                // The fallback converts degrees at 111,320 m per degree, for example 0.0001° gives
                // 11.132 m; with no degree size it is 8.
                val cellSizeMeters = grid?.optDouble(
                    "cell_size_m",
                    if (cellSizeDeg == null) 8.0 else cellSizeDeg * 111_320.0
                ) ?: 8.0
                // getJSONArray throws when "cells" is absent, which makes the whole package
                // invalid.
                val cellsJson = root.getJSONArray("cells")
                val receiptStatuses = receiptStatuses(file)
                val parsedGeneratedAtMs = LocalSubcellValuesParser.generatedAtMs(
                    root.optString("generated_at")
                )
                // builtAtMs falls back to the file time, but the cells keep the parsed value,
                // which may be null.
                val generatedAtMs = parsedGeneratedAtMs ?: file.lastModified()
                val mediansUt = mutableListOf<Double>()
                val confidences = mutableListOf<Double>()
                var sampleCount = 0
                val cells = if (cellSizeDeg != null) {
                    buildList {
                        // Skipped entries still consume their index, so receipt statuses keyed by
                        // position keep lining up with the package array.
                        for (index in 0 until cellsJson.length()) {
                            val item = cellsJson.optJSONObject(index) ?: continue
                            val cellId = item.optString("cell_id")
                            val center = cellCenter(cellId, cellSizeDeg) ?: continue
                            // Converts nanotesla to microtesla, for example 48500 nT gives 48.5
                            // µT; a missing value gives NaN.
                            val medianUt = item.optDouble("median_nt") / 1000.0
                            val confidence = item.optDouble("confidence", 0.05)
                            mediansUt += medianUt
                            confidences += confidence
                            sampleCount += item.optInt("sample_count")
                            val coverage = item.optJSONObject("coverage")
                            // Prefers coverage.mask_hex and falls back to the flat
                            // coverage_mask_8x8 field; blank strings count as absent.
                            val maskHex = coverage
                                ?.optString("mask_hex")
                                ?.takeIf { it.isNotBlank() }
                                ?: item.optString("coverage_mask_8x8").takeIf { it.isNotBlank() }
                            // When a coverage object exists, its subgrid_size alone decides, with
                            // no fallback to coverage_resolution; a value of zero or less becomes
                            // null.
                            val coverageResolution = if (coverage != null) {
                                coverage.optInt("subgrid_size", 0).takeIf { it > 0 }
                            } else {
                                item.optInt("coverage_resolution", 0).takeIf { it > 0 }
                            }
                            val subcellValues = LocalSubcellValuesParser.parse(
                                coverage = coverage,
                                coverageMaskHex = maskHex
                            )
                            add(
                                MapCell(
                                    cellId = cellId,
                                    centerLat = center.first,
                                    centerLon = center.second,
                                    cellSizeM = if (cellSizeMeters.isFinite() && cellSizeMeters > 0.0) {
                                        cellSizeMeters
                                    } else {
                                        8.0
                                    },
                                    medianUt = medianUt,
                                    confidence = confidence,
                                    status = receiptStatuses.statusByCellId[cellId]
                                        ?: receiptStatuses.statusByIndex[index],
                                    explanationStatus = root
                                        .optJSONObject("package_quality")
                                        ?.optString("movement_class", "local")
                                        ?: "local",
                                    stratum = "local",
                                    coverageMask8x8 = maskHex,
                                    coverageResolution = coverageResolution,
                                    subcellValues = subcellValues,
                                    subcellValueState = if (subcellValues.isEmpty()) {
                                        SubcellValueState.ABSENT
                                    } else {
                                        SubcellValueState.INCLUDED
                                    },
                                    localPackageGeneratedAtMs = parsedGeneratedAtMs,
                                    localPackageFilename = file.name,
                                    localPackageSha256 = packageSha256,
                                    gridCellSizeDeg = cellSizeDeg,
                                    sourceLayer = CellLayer.LOCAL_BUBBLE
                                )
                            )
                        }
                    }
                } else {
                    emptyList()
                }
                val health = root.optJSONObject("recording_health")
                val quality = root.optJSONObject("package_quality")
                // Only kept cells count, and a cell is solid only when its confidence is strictly
                // above 0.3.
                val solidCount = confidences.count { it > SOLID_CONFIDENCE_THRESHOLD }
                val environment = buildString {
                    // For example, 11.132 m gives "walk 11 m", and anything above 50 m is labelled
                    // "vehicle coarse".
                    append(if (cellSizeMeters > 50.0) "vehicle coarse" else "walk")
                    append(" ")
                    append(cellSizeMeters.toInt())
                    append(" m")
                }
                // The cell totals use the raw array length, skipped entries included, so with no
                // degree size every entry counts as thin.
                val summary = BuildSummary(
                    filename = file.name,
                    cells = cellsJson.length(),
                    samples = sampleCount,
                    medianRangeUt = range(mediansUt, "uT"),
                    confidenceRange = range(confidences, ""),
                    solidCells = solidCount,
                    thinCells = cellsJson.length() - solidCount,
                    qualityLabel = qualityLabel(solidCount, cellsJson.length()),
                    verdict = quality?.optString("verdict", "LAB_ONLY") ?: "LAB_ONLY",
                    movementClass = quality?.optString("movement_class", "unknown") ?: "unknown",
                    verdictReasons = quality?.optJSONArray("reasons")?.let { reasons ->
                        (0 until reasons.length()).joinToString(", ") { reasons.optString(it) }
                            .ifBlank { "none" }
                    } ?: "legacy package",
                    localTestOnly = root.optBoolean("local_test_only", false),
                    gapCount = health?.optInt("gap_count") ?: 0,
                    longestGapS = health?.optDouble("longest_gap_s") ?: 0.0,
                    gridLabel = environment
                )
                ParsedLocalPackage(
                    key = key,
                    summary = summary,
                    cells = cells,
                    packageSha256 = packageSha256,
                    builtAtMs = generatedAtMs,
                    valid = true
                )
            } catch (e: Exception) {
                // Invalid packages carry no summary and no hash.
                ParsedLocalPackage(
                    key = key,
                    summary = null,
                    cells = emptyList(),
                    valid = false
                )
            }
        }

        /**
         * A missing receipt, a missing merge_receipt or cells array, or any parse failure all
         * yield empty maps.
         */
        private fun receiptStatuses(file: File): ReceiptStatuses {
            val receipt = File("${file.absolutePath}.synced")
            if (!receipt.exists()) return ReceiptStatuses()
            return try {
                val merge = JSONObject(receipt.readText(Charsets.UTF_8))
                    .optJSONObject("merge_receipt") ?: return ReceiptStatuses()
                val cells = merge.optJSONArray("cells") ?: return ReceiptStatuses()
                val byCellId = linkedMapOf<String, String>()
                val byIndex = linkedMapOf<Int, String>()
                for (index in 0 until cells.length()) {
                    val item = cells.optJSONObject(index) ?: continue
                    // Entries whose status normalises to null are ignored rather than stored.
                    val status = BubbleCellStatus.normalized(item.optString("status"))
                    if (status == null) {
                        continue
                    }
                    // "cell_id" is preferred and "cellId" is the fallback; if both are missing the
                    // id is blank.
                    val cellId = item.optString(
                        "cell_id",
                        item.optString("cellId", "")
                    )
                    // With duplicate ids the later entry overwrites the earlier one; entries
                    // without an id are matched by their position in the receipt array.
                    if (cellId.isNotBlank()) {
                        byCellId[cellId] = status
                    } else {
                        byIndex[index] = status
                    }
                }
                ReceiptStatuses(byCellId, byIndex)
            } catch (e: Exception) {
                ReceiptStatuses()
            }
        }

        // Cell ids have the form "fl_<row>_<col>", counted from -90 lat / -180 lon.
        private fun cellCenter(
            cellId: String,
            cellSizeDeg: Double
        ): Pair<Double, Double>? {
            // An id with any other number of underscore-separated parts, such as "fl_1_2_3", is
            // rejected.
            val parts = cellId.split("_")
            if (parts.size != 3 || parts[0] != "fl") return null
            val row = parts[1].toIntOrNull() ?: return null
            val col = parts[2].toIntOrNull() ?: return null
            // Centres sit half a cell past the corner, for example "fl_1800_3600" at 0.05° gives
            // lat -90 + 1800.5 × 0.05 = 0.025 and lon 0.025.
            val lat = -90.0 + (row + 0.5) * cellSizeDeg
            val lon = -180.0 + (col + 0.5) * cellSizeDeg
            // Negative or oversized indices parse but land outside the globe, so the cell is
            // skipped.
            if (lat !in -90.0..90.0 || lon !in -180.0..180.0) return null
            return lat to lon
        }

        private fun range(values: List<Double>, suffix: String): String {
            if (values.isEmpty()) return "n/a"
            val min = values.minOrNull() ?: return "n/a"
            val max = values.maxOrNull() ?: min
            // Values that agree within 1e-6 print once; otherwise [48.5, 51.25] prints
            // "48.500..51.250 uT". Locale.US fixes the decimal point.
            val text = if (kotlin.math.abs(max - min) < 0.000001) {
                String.format(Locale.US, "%.3f", min)
            } else {
                String.format(Locale.US, "%.3f..%.3f", min, max)
            }
            return if (suffix.isBlank()) text else "$text $suffix"
        }

        private fun qualityLabel(solid: Int, total: Int): String {
            if (total <= 0) return "waiting"
            // Good when at least half the cells are solid: 3 of 6 gives 6 >= 6, so "good"; 2 of 5
            // gives 4 < 5, so "weak".
            return if (solid * 2 >= total) "good" else "weak"
        }

        private const val SOLID_CONFIDENCE_THRESHOLD = 0.3
    }

    /**
     * Per-cell receipt statuses, keyed by cell id or, for entries without one, by array position.
     */
    private data class ReceiptStatuses(
        val statusByCellId: Map<String, String> = emptyMap(),
        val statusByIndex: Map<Int, String> = emptyMap()
    )
}
