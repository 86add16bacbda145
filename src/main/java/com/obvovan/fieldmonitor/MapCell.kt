package com.obvovan.fieldmonitor

/**
 * A single grid cell on the map.
 */
data class MapCell(
    val cellId: String,
    val centerLat: Double,
    val centerLon: Double,
    val cellSizeM: Double,
    val medianUt: Double,
    val confidence: Double,
    val status: String?,
    val stratum: String,
    val explanationStatus: String,
    val packageCount: Int? = null,
    val nextStep: String? = null,
    val coverageMask8x8: String? = null,
    val coverageResolution: Int? = null,
    val subcellValues: List<MapSubcellValue> = emptyList(),
    val subcellValueState: SubcellValueState = SubcellValueState.ABSENT,
    val localPackageGeneratedAtMs: Long? = null,
    val localPackageFilename: String? = null,
    val localPackageSha256: String? = null,
    val gridCellSizeDeg: Double? = null,
    val verticalBin: Int? = null,
    val heightAglM: Double? = null,
    val sourceLayer: CellLayer,
)
