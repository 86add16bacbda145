/*
 * Turns a recording snapshot into live map cells and a revision number, giving an empty list or
 * zero when not recording.
 */
package com.obvovan.fieldmonitor

internal object MapLayerAssembly {
    /**
     * While recording, 120 mag samples give revision 120.
     */
    fun refreshRevision(snapshot: RecordingSnapshot): Int =
        if (!snapshot.recording) 0 else snapshot.magSamples

    fun liveCells(snapshot: RecordingSnapshot): List<MapCell> {
        if (!snapshot.recording) return emptyList()
        // Each live cell shares the latest magnitude (0.0 if none) and a fixed confidence of 0.15.
        return snapshot.sessionCells.map { cell ->
            MapCell(
                cellId = cell.cellId,
                centerLat = cell.lat,
                centerLon = cell.lon,
                cellSizeM = cell.sizeM,
                medianUt = snapshot.latestMagMagnitudeUt ?: 0.0,
                confidence = 0.15,
                status = null,
                stratum = "live",
                explanationStatus = "unknown",
                sourceLayer = CellLayer.LIVE,
            )
        }
    }
}
