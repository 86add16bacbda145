/*
 * Decides from privacy zones whether a live position may be used, which part of a recorded session
 * may be kept, and whether a package of map cells may be built. planPackage first runs
 * filterSession, which validates zones, fixes and anchors and drops the whole session if anything
 * touches a STRICT zone. Otherwise it cuts the fixes into runs outside BALANCED zones and keeps
 * only the samples and GPS anchors outside them. The aggregated cells are then checked again as
 * squares: any strict overlap drops the package, and cells overlapping balanced zones are removed.
 * Every test uses a flat local approximation in meters and widens the zone radius by
 * PRIVACY_ZONE_BUFFER_M plus the position's accuracy.
 */
package com.obvovan.fieldmonitor.core

import com.obvovan.fieldmonitor.AnchorObservation
import java.io.IOException
import java.time.Instant
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min


const val PRIVACY_ZONE_POLICY = "privacy_zone_fixed_50m_v1"
/**
 * Added to every zone radius in all point, segment and cell tests, so data counts as touching 50 m
 * before the zone edge.
 */
const val PRIVACY_ZONE_BUFFER_M = 50.0

internal object PrivacyZonePolicy {
    /**
     * Upper bound on the zone list, enforced by validateZones.
     */
    private const val MAX_PRIVACY_ZONES = 32
    /**
     * Meters per degree of latitude; longitude distances use the same value scaled by the cosine
     * of a latitude.
     */
    private const val METERS_PER_LAT_DEGREE = 111_320.0
    /**
     * Cell ids take the form fl_<latIndex>_<lonIndex>, with both groups all digits;
     * decodeCellSquare turns them into degree bounds.
     */
    private val CELL_ID = Regex("""^fl_(\d+)_(\d+)$""")

    /**
     * Returns false for the whole list if any zone fails a check, if ids repeat, or if there are
     * more than MAX_PRIVACY_ZONES zones; an empty list passes.
     */
    fun validateZones(zones: List<PrivacyZone>): Boolean =
        zones.size <= MAX_PRIVACY_ZONES &&
            zones.map { it.id }.toSet().size == zones.size &&
            zones.all { zone ->
                zone.id.isNotBlank() &&
                zone.id.length <= 64 &&
                zone.centerLat.isFinite() &&
                zone.centerLat in -90.0..90.0 &&
                zone.centerLon.isFinite() &&
                zone.centerLon in -180.0..180.0 &&
                zone.radiusM.isFinite() &&
                zone.radiusM in 50.0..500.0 &&
                zone.label.length <= 80 &&
                zone.label.none(Char::isISOControl)
            }

    /**
     * Decides for one live position; a loaded zone list is used as is, without validateZones.
     */
    fun positionDecision(
        state: PrivacyZoneLoadState,
        lat: Double?,
        lon: Double?,
        haccM: Double?,
    ): PrivacyPositionDecision = when (state) {
        // With no zones configured nothing is blocked, while an unavailable zone state yields
        // UNAVAILABLE rather than a guess.
        PrivacyZoneLoadState.NotConfigured -> PrivacyPositionDecision.ALLOW
        is PrivacyZoneLoadState.Unavailable -> PrivacyPositionDecision.UNAVAILABLE
        is PrivacyZoneLoadState.Ready -> {
            val zones = state.zones
            when {
                zones.isEmpty() -> PrivacyPositionDecision.ALLOW
                // Once zones exist, a missing coordinate or accuracy blocks, because the position
                // cannot be proven to be outside them.
                lat == null || lon == null || haccM == null -> PrivacyPositionDecision.BLOCK
                !lat.isFinite() || !lon.isFinite() || !haccM.isFinite() ||
                    lat !in -90.0..90.0 ||
                    lon !in -180.0..180.0 ||
                    haccM < 0.0 -> PrivacyPositionDecision.BLOCK
                // Any zone in either mode blocks here; the STRICT/BALANCED split applies only to
                // session and package filtering.
                zones.any { pointIntersects(it, lat, lon, haccM) } ->
                    PrivacyPositionDecision.BLOCK
                else -> PrivacyPositionDecision.ALLOW
            }
        }
    }

    /**
     * Checks run in order: zones, fixes, anchor modes, GPS anchor values, local anchors versus
     * strict zones, then strict geometry, so the first failing check sets the reason code.
     */
    fun filterSession(
        magSamples: List<MagSample>,
        locationFixes: List<LocationFix>,
        anchorObservations: List<AnchorObservation>,
        zones: List<PrivacyZone>,
    ): PrivacySessionFilterResult {
        // An invalid zone list makes the session unavailable, before the empty-list shortcut below
        // is reached.
        if (!validateZones(zones)) return PrivacySessionFilterResult.Unavailable("privacy_zone_config_invalid")
        // This return comes before any fix or anchor validation, so with no zones every fix,
        // sample and anchor passes through, with fixes and samples only sorted by time, as one
        // segment.
        if (zones.isEmpty()) return PrivacySessionFilterResult.Ready(
            FilteredSession(
                segments = listOf(
                    RetainedSegment(
                        locationFixes = locationFixes.sortedBy(LocationFix::timeMs),
                        magSamples = magSamples.sortedBy(MagSample::timeMs),
                    ),
                ),
                anchorObservations = anchorObservations,
            ),
        )
        // Time order is required because zipWithNext pairs fixes into path segments and
        // interpolation reads consecutive fixes.
        val fixes = locationFixes.sortedBy(LocationFix::timeMs)
        if (fixes.any { !validFix(it) }) return PrivacySessionFilterResult.Unavailable("privacy_zone_location_invalid")
        // Every anchor must use a known coordinate mode.
        if (
            anchorObservations.any { anchor ->
                anchor.coordinateMode !in setOf("gps", "local_xy")
            }
        ) return PrivacySessionFilterResult.Unavailable("privacy_zone_anchor_invalid")
        // GPS anchors carry absolute coordinates and must be valid ones.
        if (
            anchorObservations.any { anchor ->
                anchor.coordinateMode == "gps" && !validGpsAnchor(anchor)
            }
        ) return PrivacySessionFilterResult.Unavailable("privacy_zone_anchor_invalid")
        // Zones are split by mode once; each later check uses only one of the two lists.
        val strictZones = zones.filter { it.mode == PrivacyZoneMode.STRICT }
        val balancedZones = zones.filter { it.mode == PrivacyZoneMode.BALANCED }
        if (
            strictZones.isNotEmpty() &&
            anchorObservations.any { it.coordinateMode == "local_xy" }
        ) {
            // A local anchor cannot be checked against strict geometry, so
            // the whole session is dropped.
            return PrivacySessionFilterResult.StrictDrop("privacy_zone_anchor_unverifiable")
        }
        // A strict touch by any fix, the straight path between any two consecutive fixes, any GPS
        // anchor or any sample's interpolated position drops the whole session with the default
        // reason.
        if (
            fixes.any { fix ->
                strictZones.any { fixIntersects(it, fix) }
            } || fixes.zipWithNext().any { (first, second) ->
                strictZones.any { segmentIntersects(it, first, second) }
            } || anchorObservations.any { anchor ->
                strictZones.any { gpsAnchorIntersects(it, anchor) }
            } || interpolatedSamplesTouch(magSamples, fixes, strictZones)
        ) return PrivacySessionFilterResult.StrictDrop()

        // Keep the fix runs outside balanced zones, with the samples and
        // anchors that also stay outside them.
        val retainedFixes = filterLocationFixes(fixes)
        // The balanced-zone split runs on the fixes after filterLocationFixes, not on the sorted
        // list used for the strict checks.
        val retainedSegments = splitRetainedFixes(retainedFixes, balancedZones)
        // Samples with non-finite times are dropped, since they cannot be placed in any segment's
        // time window.
        val samples = magSamples
            .filter { it.timeMs.isFinite() }
            .sortedBy(MagSample::timeMs)
        return PrivacySessionFilterResult.Ready(
            FilteredSession(
                segments = retainedSegments.map { retained ->
                    val start = retained.first().timeMs
                    // The window is half-open, so a sample stamped exactly at a segment's last fix
                    // time is not kept in that segment.
                    val end = retained.last().timeMs
                    RetainedSegment(
                        locationFixes = retained,
                        magSamples = samples
                            .filter { it.timeMs >= start && it.timeMs < end }
                            .filter { sample ->
                                val location = interpolateLocation(sample.timeMs, retained)
                                    ?: return@filter false
                                // A sample is kept only when its interpolated position, widened by
                                // that position's accuracy, is clear of every balanced zone; a
                                // sample that cannot be interpolated is dropped above.
                                balancedZones.none { zone ->
                                    pointIntersects(
                                        zone,
                                        location.lat,
                                        location.lon,
                                        location.horizontalAccuracyM,
                                    )
                                }
                            },
                    )
                },
                anchorObservations = anchorObservations.filter { anchor ->
                    anchor.coordinateMode != "local_xy" &&
                        balancedZones.none { gpsAnchorIntersects(it, anchor) }
                },
            ),
        )
    }

    /**
     * Both filterSession failures set clearRawSession to true, and so does a strict cell touch;
     * only the empty-cell case keeps the raw session.
     */
    @Throws(IOException::class)
    fun planPackage(
        magSamples: List<MagSample>,
        locationFixes: List<LocationFix>,
        anchorObservations: List<AnchorObservation>,
        zones: List<PrivacyZone>,
        cellSizeDeg: Double,
        cellSizeM: Double,
        targetMagnitudeUt: Double,
        noticeAcknowledged: Boolean,
        noticePolicyVersion: String,
        generatedAt: Instant = Instant.now(),
    ): PrivacyPackagePlan {
        val filtered = when (val result = filterSession(magSamples, locationFixes, anchorObservations, zones)) {
            is PrivacySessionFilterResult.Ready -> result.session
            is PrivacySessionFilterResult.StrictDrop ->
                return PrivacyPackagePlan.NoPackage(result.reasonCode, clearRawSession = true)
            is PrivacySessionFilterResult.Unavailable ->
                return PrivacyPackagePlan.NoPackage(result.reasonCode, clearRawSession = true)
        }
        // Cells are built only from the filtered segments, so removed samples never reach
        // aggregation.
        val cells = aggregatePhoneWalkSegments(
            segments = filtered.segments,
            cellSizeDeg = cellSizeDeg,
            targetMagnitudeUt = targetMagnitudeUt,
            cellSizeM = cellSizeM,
        )
        val strictZones = zones.filter { it.mode == PrivacyZoneMode.STRICT }
        // A second strict test runs on whole cell squares, because a cell can reach into a strict
        // zone even though every kept sample lies outside it; an unparseable cell id also counts
        // as touching.
        if (cells.any { cell -> strictZones.any { cellSquareIntersects(it, cell.cellId, cellSizeDeg) } }) {
            return PrivacyPackagePlan.NoPackage("privacy_zone_strict_touch", clearRawSession = true)
        }
        val balancedZones = zones.filter { it.mode == PrivacyZoneMode.BALANCED }
        // A cell is removed if its square comes within the buffered radius of any balanced zone;
        // unparseable ids are removed as well.
        val cellsToUpload = cells.filter { cell ->
            balancedZones.none { cellSquareIntersects(it, cell.cellId, cellSizeDeg) }
        }
        // clearRawSession is false here: nothing was blocked for a strict reason, every cell simply fell
        // inside balanced zones.
        if (cellsToUpload.isEmpty()) {
            return PrivacyPackagePlan.NoPackage("privacy_zone_no_cells", clearRawSession = false)
        }
        val movementSummary = movementSummaryForSegments(filtered.segments, cellsToUpload)
        val recordingHealth = recordingHealthForSegments(filtered.segments)
        // When fewer cells remain than MagpkgWriter.MIN_PUBLIC_CELLS, the package is marked
        // localTestOnly, and the same flag is passed to quality scoring.
        val sparseOverlap = cellsToUpload.size < MagpkgWriter.MIN_PUBLIC_CELLS
        // A missing recordingHealth counts as zero gaps, and a cell size above 50 m is passed to
        // quality scoring as its own flag.
        val quality = RecordingQuality.packageQuality(
            cellsToUpload,
            recordingHealth?.gapCount ?: 0,
            sparseOverlap,
            cellSizeM > 50.0,
            movementSummary,
        )
        return PrivacyPackagePlan.Ready(
            PackageBuildModel(
                cells = cellsToUpload,
                generatedAt = generatedAt,
                noticeAcknowledged = noticeAcknowledged,
                noticePolicyVersion = noticePolicyVersion,
                cellSizeDeg = cellSizeDeg,
                cellSizeM = cellSizeM,
                localTestOnly = sparseOverlap,
                packageQuality = quality,
                recordingHealth = recordingHealth,
                movementSummary = movementSummary,
                anchorObservations = filtered.anchorObservations,
            ),
        )
    }

    /**
     * Moves the square's edges into meters around the zone center, then measures the center's
     * distance to the nearest point of the rectangle. Example: zone at latitude 0 with radius 50,
     * square latitude 0.001..0.002 and longitude -0.001..0.001: dy = 111.32, dx = 0, and 111.32 >
     * 100, so false.
     */
    fun cellSquareIntersects(zone: PrivacyZone, cellId: String, cellSizeDeg: Double): Boolean {
        // An id that cannot be decoded counts as intersecting, so callers drop or exclude it.
        val square = decodeCellSquare(cellId, cellSizeDeg) ?: return true
        val minY = (square.latMin - zone.centerLat) * METERS_PER_LAT_DEGREE
        val maxY = (square.latMax - zone.centerLat) * METERS_PER_LAT_DEGREE
        val cosLat = cos(Math.toRadians(zone.centerLat)).coerceAtLeast(0.01)
        val metersPerLonDegree = METERS_PER_LAT_DEGREE * cosLat
        val minX = normalizedLonDelta(square.lonMin, zone.centerLon) * metersPerLonDegree
        val maxX = normalizedLonDelta(square.lonMax, zone.centerLon) * metersPerLonDegree
        // Both min and max are taken because wrapping the longitude delta across the antimeridian
        // can swap which edge is smaller.
        val dx = distanceFromInterval(0.0, min(minX, maxX), max(minX, maxX))
        val dy = distanceFromInterval(0.0, min(minY, maxY), max(minY, maxY))
        return hypot(dx, dy) <= zone.radiusM + PRIVACY_ZONE_BUFFER_M
    }

    fun validCellSquare(cellId: String, cellSizeDeg: Double): Boolean =
        decodeCellSquare(cellId, cellSizeDeg) != null

    fun gpsCircleIntersects(
        zone: PrivacyZone,
        lat: Double,
        lon: Double,
        haccM: Double,
    ): Boolean =
        if (!lat.isFinite() || !lon.isFinite() || !haccM.isFinite() ||
            lat !in -90.0..90.0 ||
            lon !in -180.0..180.0 ||
            haccM < 0.0
        ) {
            // Malformed coordinates are treated as intersecting.
            true
        } else {
            pointIntersects(zone, lat, lon, haccM)
        }

    /**
     * Walks the sorted fixes and cuts them into runs outside balanced zones. Example: fixes A, B,
     * C, D with C inside a zone give [A, B]; C is skipped and D forms a run of one, which is
     * dropped.
     */
    private fun splitRetainedFixes(
        fixes: List<LocationFix>,
        balancedZones: List<PrivacyZone>,
    ): List<List<LocationFix>> {
        // With fewer than two fixes no segment can be formed, so nothing is retained.
        if (fixes.size < 2) return emptyList()
        if (balancedZones.isEmpty()) return listOf(fixes)
        val segments = mutableListOf<List<LocationFix>>()
        var current = mutableListOf<LocationFix>()
        fun flush() {
            // Runs of fewer than two fixes are discarded, since a segment needs two fixes to span
            // a time window.
            if (current.size >= 2) segments += current.toList()
            current = mutableListOf()
        }
        fixes.forEach { fix ->
            if (balancedZones.any { fixIntersects(it, fix) }) {
                // A fix inside a zone ends the current run and is itself left out.
                flush()
                return@forEach
            }
            // If only the path from the previous fix crosses a zone, the run ends there and this
            // fix starts a new one.
            current.lastOrNull()?.let { previous ->
                if (balancedZones.any { segmentIntersects(it, previous, fix) }) flush()
            }
            current += fix
        }
        flush()
        return segments
    }

    private fun interpolatedSamplesTouch(
        samples: List<MagSample>,
        fixes: List<LocationFix>,
        zones: List<PrivacyZone>,
    ): Boolean {
        // No interpolation is possible without two fixes, so samples cannot touch in that case.
        if (zones.isEmpty() || fixes.size < 2) return false
        return samples.any { sample ->
            if (!sample.timeMs.isFinite()) return@any false
            val point = interpolateLocation(sample.timeMs, fixes) ?: return@any false
            // The interpolated point's own horizontal accuracy widens the test, as it does for
            // real fixes.
            zones.any { pointIntersects(it, point.lat, point.lon, point.horizontalAccuracyM) }
        }
    }

    private fun validFix(fix: LocationFix): Boolean =
        fix.timeMs.isFinite() &&
            fix.lat.isFinite() &&
            fix.lon.isFinite() &&
            fix.lat in -90.0..90.0 &&
            fix.lon in -180.0..180.0 &&
            fix.horizontalAccuracyM.isFinite() &&
            fix.horizontalAccuracyM >= 0.0

    private fun validGpsAnchor(anchor: AnchorObservation): Boolean {
        val lat = anchor.lat
        val lon = anchor.lon
        val hacc = anchor.haccM
        return lat != null &&
            lon != null &&
            hacc != null &&
            lat.isFinite() &&
            lon.isFinite() &&
            hacc.isFinite() &&
            lat in -90.0..90.0 &&
            lon in -180.0..180.0 &&
            hacc >= 0.0
    }

    /**
     * Returns false for local_xy or invalid anchors; filterSession rejects or drops those before
     * relying on this.
     */
    private fun gpsAnchorIntersects(zone: PrivacyZone, anchor: AnchorObservation): Boolean {
        // Only anchors in the absolute gps mode can be tested against a zone.
        if (anchor.coordinateMode != "gps") return false
        if (!validGpsAnchor(anchor)) return false
        // The !! assertions depend on validGpsAnchor having just checked that all three values are
        // non-null.
        return pointIntersects(
            zone = zone,
            lat = anchor.lat!!,
            lon = anchor.lon!!,
            uncertaintyM = anchor.haccM!!,
        )
    }

    private fun fixIntersects(zone: PrivacyZone, fix: LocationFix): Boolean =
        pointIntersects(zone, fix.lat, fix.lon, fix.horizontalAccuracyM)

    /**
     * Example: with radius 100 and accuracy 20, any point within 100 + 50 + 20 = 170 m of the
     * center intersects; a negative uncertainty counts as 0.
     */
    private fun pointIntersects(
        zone: PrivacyZone,
        lat: Double,
        lon: Double,
        uncertaintyM: Double,
    ): Boolean = distanceM(zone.centerLat, zone.centerLon, lat, lon) <=
        zone.radiusM + PRIVACY_ZONE_BUFFER_M + uncertaintyM.coerceAtLeast(0.0)

    /**
     * Catches a straight path that passes through a zone between two fixes that both lie outside
     * it; the larger of the two accuracies widens the test.
     */
    private fun segmentIntersects(
        zone: PrivacyZone,
        before: LocationFix,
        after: LocationFix,
    ): Boolean {
        val (ax, ay) = localPoint(zone, before.lat, before.lon)
        val (bx, by) = localPoint(zone, after.lat, after.lon)
        val distance = distanceFromOriginToSegment(ax, ay, bx, by)
        val uncertainty = max(before.horizontalAccuracyM, after.horizontalAccuracyM)
            .coerceAtLeast(0.0)
        return distance <= zone.radiusM + PRIVACY_ZONE_BUFFER_M + uncertainty
    }

    /**
     * Returns (east, north) meters from the zone center, using the cosine of the zone's latitude,
     * floored at 0.01 so that longitude never scales to zero near a pole.
     */
    private fun localPoint(zone: PrivacyZone, lat: Double, lon: Double): Pair<Double, Double> {
        val cosLat = cos(Math.toRadians(zone.centerLat)).coerceAtLeast(0.01)
        return normalizedLonDelta(lon, zone.centerLon) *
            METERS_PER_LAT_DEGREE *
            cosLat to (lat - zone.centerLat) * METERS_PER_LAT_DEGREE
    }

    /**
     * Projects the origin onto the segment and clamps t to [0, 1] so the nearest point stays
     * between the endpoints. Example: A = (-10, 5), B = (10, 5) gives t = 200 / 400 = 0.5 and
     * distance 5.
     */
    private fun distanceFromOriginToSegment(
        ax: Double,
        ay: Double,
        bx: Double,
        by: Double,
    ): Double {
        val dx = bx - ax
        val dy = by - ay
        val lengthSq = dx * dx + dy * dy
        // Both endpoints are the same point, so the distance to that point is used, which avoids
        // dividing by zero.
        if (lengthSq <= 0.0) return hypot(ax, ay)
        val t = (-(ax * dx + ay * dy) / lengthSq).coerceIn(0.0, 1.0)
        return hypot(ax + t * dx, ay + t * dy)
    }

    /**
     * Equirectangular approximation using the cosine of the mean latitude. Example: 0.001 degrees
     * of latitude at the equator is 111.32 m.
     */
    private fun distanceM(latA: Double, lonA: Double, latB: Double, lonB: Double): Double {
        val cosLat = cos(Math.toRadians((latA + latB) / 2.0)).coerceAtLeast(0.01)
        val x = normalizedLonDelta(lonB, lonA) * METERS_PER_LAT_DEGREE * cosLat
        val y = (latB - latA) * METERS_PER_LAT_DEGREE
        return hypot(x, y)
    }

    private fun distanceFromInterval(value: Double, lower: Double, upper: Double): Double =
        when {
            value < lower -> lower - value
            value > upper -> value - upper
            else -> 0.0
        }

    /**
     * Indexes count cells from latitude -90 and longitude -180. Example: with cellSizeDeg 0.5,
     * fl_181_361 gives latitude 0.5..1.0 and longitude 0.5..1.0, while fl_360_0 gives latMax 90.5
     * and returns null.
     */
    private fun decodeCellSquare(cellId: String, cellSizeDeg: Double): CellSquare? {
        if (!cellSizeDeg.isFinite() || cellSizeDeg <= 0.0) return null
        val result = CELL_ID.matchEntire(cellId) ?: return null
        // toLongOrNull rejects digit strings too long for a Long instead of throwing.
        val latIndex = result.groupValues[1].toLongOrNull() ?: return null
        val lonIndex = result.groupValues[2].toLongOrNull() ?: return null
        val latMin = latIndex * cellSizeDeg - 90.0
        val latMax = latMin + cellSizeDeg
        val lonMin = lonIndex * cellSizeDeg - 180.0
        val lonMax = lonMin + cellSizeDeg
        if (latMin < -90.0 || latMax > 90.0 || lonMin < -180.0 || lonMax > 180.0) return null
        return CellSquare(latMin, latMax, lonMin, lonMax)
    }

    /**
     * Wraps the difference into [-180, 180]. Example: lon 179 against a reference of -179 gives
     * 358, which becomes -2.
     */
    private fun normalizedLonDelta(lon: Double, referenceLon: Double): Double {
        var delta = lon - referenceLon
        while (delta > 180.0) delta -= 360.0
        while (delta < -180.0) delta += 360.0
        return delta
    }

    private data class CellSquare(
        val latMin: Double,
        val latMax: Double,
        val lonMin: Double,
        val lonMax: Double,
    )
}
