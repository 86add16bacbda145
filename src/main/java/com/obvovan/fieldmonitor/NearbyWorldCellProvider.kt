/*
 * Turns the nearby snapshot that LabNearbyClient holds in its cache into WGS84 map cells, copying
 * each cell's fields one-to-one and tagging them with the lab-nearby layer.
 */
package com.obvovan.fieldmonitor

object NearbyWorldCellProvider : WorldCellProvider {
    override val coordinateFrame: CoordinateFrame = CoordinateFrame.WGS84
    
    override fun cachedCells(): List<MapCell> {
        val snapshot = LabNearbyClient.cached()
        // The output keeps the snapshot's cell order and count, with lat/lon becoming the cell
        // center and sizeM the cell size in meters.
        return snapshot.cells.map { cell ->
            MapCell(
                cellId = cell.cellId,
                centerLat = cell.lat,
                centerLon = cell.lon,
                cellSizeM = cell.sizeM,
                medianUt = cell.medianUt,
                confidence = cell.confidence,
                status = cell.status,
                stratum = cell.stratum,
                explanationStatus = cell.explanationStatus,
                packageCount = cell.packageCount,
                nextStep = cell.nextStep,
                coverageMask8x8 = cell.coverageMask8x8,
                coverageResolution = cell.coverageResolution,
                verticalBin = cell.verticalBin,
                heightAglM = cell.heightAglM,
                sourceLayer = CellLayer.LAB_NEARBY
            )
        }
    }
}
