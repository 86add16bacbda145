/*
 * Holds one nearby lab cell's position, size, magnetic median, confidence and classification, plus
 * optional height, coverage and subcell data that default to null, empty or ABSENT when omitted.
 */
package com.obvovan.fieldmonitor

data class LabNearbyCell(
    val cellId: String,
    val lat: Double,
    val lon: Double,
    val sizeM: Double,
    val medianUt: Double,
    val confidence: Double,
    val status: String?,
    val stratum: String,
    val explanationStatus: String,
    val verticalBin: Int?,
    val heightAglM: Double?,
    val packageCount: Int? = null,
    val nextStep: String? = null,
    val coverageMask8x8: String? = null,
    val coverageResolution: Int? = null,
    val subcellValues: List<MapSubcellValue> = emptyList(),
    val subcellValueState: SubcellValueState = SubcellValueState.ABSENT,
)
