/*
 * Turns LocalCellIndexData into UTF-8 JSON bytes and parses it back. encode sorts cells by key,
 * subcell values by index and package hashes, so equal data yields identical bytes. Null optional
 * fields are left out, and the opt*OrNull helpers read a missing key and JSON null both as null.
 * decode checks the version, the hash format, each cell's key against
 * LocalCellIndexPolicy.cellKey, duplicate keys and the cell cap through require, which throws
 * IllegalArgumentException. Required keys that are missing or of the wrong type make org.json
 * throw JSONException.
 */
package com.obvovan.fieldmonitor

import org.json.JSONArray
import org.json.JSONObject

object LocalCellIndexCodec {
    /**
     * Written into every document; decode rejects any other value, so a format change must bump
     * this.
     */
    private const val VERSION = 1

    fun encode(data: LocalCellIndexData): ByteArray {
        val cellsArray = JSONArray()
        // toSortedMap fixes the order by key, whatever the source map's iteration order is.
        data.cells.toSortedMap().forEach { (key, cell) ->
            val obj = JSONObject()
                .put("key", key)
                .put("cell_id", cell.cellId)
                .put("center_lat", cell.centerLat)
                .put("center_lon", cell.centerLon)
                .put("cell_size_m", cell.cellSizeM)
                .put("cell_size_deg", cell.gridCellSizeDeg)
                .put("median_ut", cell.medianUt)
                .put("confidence", cell.confidence)
                .put("stratum", cell.stratum)
                .put("explanation_status", cell.explanationStatus)
                .put("package_sha256", cell.localPackageSha256)
                .put("built_at_ms", cell.localPackageGeneratedAtMs)
            // Null values are omitted rather than written as JSON null; decode treats both forms
            // the same.
            obj.putOptional("status", cell.status)
            obj.putOptional("next_step", cell.nextStep)
            obj.putOptional("coverage_mask_8x8", cell.coverageMask8x8)
            obj.putOptional("coverage_resolution", cell.coverageResolution)
            obj.putOptional("package_filename", cell.localPackageFilename)
            obj.putOptional("vertical_bin", cell.verticalBin)
            obj.putOptional("height_agl_m", cell.heightAglM)
            obj.putOptional("package_count", cell.packageCount)
            val valuesArray = JSONArray()
            // Sorting by index keeps the output stable; decode keeps the array order as written.
            cell.subcellValues.sortedBy { it.index }.forEach { value ->
                valuesArray.put(
                    JSONObject()
                        .put("i", value.index)
                        .put("median_ut", value.medianUt)
                        .put("sample_count", value.sampleCount)
                        .put("mad_ut", value.madUt)
                        .also { it.putOptional("package_count", value.packageCount) },
                )
            }
            obj.put("subcell_values", valuesArray)
            // Stored in lowercase; decode uppercases it before valueOf, so the round trip works
            // only for constant names that are all uppercase.
            obj.put("subcell_value_state", cell.subcellValueState.name.lowercase())
            cellsArray.put(obj)
        }
        return JSONObject()
            .put("version", VERSION)
            .put("generation", data.generation)
            .put("focus_lat", data.focusLat ?: JSONObject.NULL)
            .put("focus_lon", data.focusLon ?: JSONObject.NULL)
            .put("indexed_package_shas", JSONArray(data.indexedPackageShas.sorted()))
            .put("cells", cellsArray)
            .toString()
            .toByteArray(Charsets.UTF_8)
    }

    fun decode(bytes: ByteArray): LocalCellIndexData {
        val root = JSONObject(bytes.toString(Charsets.UTF_8))
        // A document with any other version fails here before any cell is read.
        require(root.getInt("version") == VERSION)
        val indexedPackageShas = root.getJSONArray("indexed_package_shas")
            .let { array -> (0 until array.length()).map { index -> array.getString(index) }.toSet() }
        // Each hash must be exactly 64 lowercase hex characters, so uppercase hex is rejected.
        // Duplicate hashes have already collapsed in toSet.
        require(indexedPackageShas.all { it.matches(Regex("^[0-9a-f]{64}$")) })
        // LinkedHashMap keeps file order, which encode wrote sorted by key.
        val cells = LinkedHashMap<String, MapCell>()
        val cellsArray = root.getJSONArray("cells")
        for (index in 0 until cellsArray.length()) {
            val cellObject = cellsArray.getJSONObject(index)
            val subcellValues = cellObject.getJSONArray("subcell_values").let { array ->
                (0 until array.length()).map { valueIndex ->
                    val value = array.getJSONObject(valueIndex)
                    MapSubcellValue(
                        index = value.getInt("i"),
                        medianUt = value.getDouble("median_ut"),
                        sampleCount = value.getInt("sample_count"),
                        packageCount = value.optIntOrNull("package_count"),
                        madUt = value.getDouble("mad_ut"),
                    )
                }
            }
            // sourceLayer is never stored, so every decoded cell is tagged LOCAL_BUBBLE.
            val cell = MapCell(
                cellId = cellObject.getString("cell_id"),
                centerLat = cellObject.getDouble("center_lat"),
                centerLon = cellObject.getDouble("center_lon"),
                cellSizeM = cellObject.getDouble("cell_size_m"),
                medianUt = cellObject.getDouble("median_ut"),
                confidence = cellObject.getDouble("confidence"),
                status = cellObject.optStringOrNull("status"),
                stratum = cellObject.getString("stratum"),
                explanationStatus = cellObject.getString("explanation_status"),
                packageCount = cellObject.optIntOrNull("package_count"),
                nextStep = cellObject.optStringOrNull("next_step"),
                coverageMask8x8 = cellObject.optStringOrNull("coverage_mask_8x8"),
                coverageResolution = cellObject.optIntOrNull("coverage_resolution"),
                subcellValues = subcellValues,
                subcellValueState = SubcellValueState.valueOf(
                    cellObject.getString("subcell_value_state").uppercase(),
                ),
                localPackageGeneratedAtMs = cellObject.getLong("built_at_ms"),
                localPackageFilename = cellObject.optStringOrNull("package_filename"),
                localPackageSha256 = cellObject.getString("package_sha256"),
                gridCellSizeDeg = cellObject.getDouble("cell_size_deg"),
                verticalBin = cellObject.optIntOrNull("vertical_bin"),
                heightAglM = cellObject.optDoubleOrNull("height_agl_m"),
                sourceLayer = CellLayer.LOCAL_BUBBLE,
            )
            val key = cellObject.getString("key")
            // The stored key must equal the key recomputed from the decoded cell, so a cell whose
            // fields no longer match its key fails.
            require(LocalCellIndexPolicy.cellKey(cell) == key)
            // put returns the earlier value for a repeated key, so a non-null result means a
            // duplicate and the decode fails.
            require(cells.put(key, cell) == null)
        }
        // The cap is checked after the loop, so an oversized index is parsed in full before it is
        // rejected.
        require(cells.size <= LocalCellIndexPolicy.MAX_CELLS)
        return LocalCellIndexData(
            cells = cells,
            indexedPackageShas = indexedPackageShas,
            focusLat = root.optDoubleOrNull("focus_lat"),
            focusLon = root.optDoubleOrNull("focus_lon"),
            generation = root.getLong("generation"),
        )
    }

    /**
     * Skipping nulls keeps absent optional fields out of the JSON.
     */
    private fun JSONObject.putOptional(name: String, value: Any?) {
        if (value != null) put(name, value)
    }

    /**
     * has plus isNull makes both a missing key and an explicit JSON null come back as null.
     */
    private fun JSONObject.optStringOrNull(name: String): String? =
        if (has(name) && !isNull(name)) getString(name) else null

    private fun JSONObject.optIntOrNull(name: String): Int? =
        if (has(name) && !isNull(name)) getInt(name) else null

    private fun JSONObject.optDoubleOrNull(name: String): Double? =
        if (has(name) && !isNull(name)) getDouble(name) else null
}
