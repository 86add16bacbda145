/*
 * Checks the rules the package build rests on by calling PrivacyZonePolicy.planPackage and
 * filterSession and CoverageAccumulator directly, with synthetic walks and fixes at computed cell
 * positions. The helpers place fixes on cell centres in the grid that the ids "fl_<row>_<col>"
 * count from (-90, -180) in steps of the walking cell size. That lets each test name the exact
 * cells it expects. Every plan uses the fixed time T0, so the March 2026 time bucket is fixed too.
 */
package com.obvovan.fieldmonitor.core

import com.obvovan.fieldmonitor.CoverageMask8x8
import java.time.Instant
import kotlin.math.cos
import kotlin.math.floor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the package build rests on, through planPackage, filterSession and CoverageAccumulator. */
class PhoneWalkAggregationRulesTest {
    /**
     * One walking cell in degrees; cell row and column are counted from -90 latitude and -180
     * longitude in steps of this size.
     */
    private val size = MagpkgWriter.WALKING_CELL_SIZE_DEG

    @Test
    fun strictZoneDropsTheSessionAndBalancedZoneSplitsIt() {
        // 300 s east at 1.4 m/s is a 420 m walk along the middle of cell row 1_733_000.
        val (samples, fixes) = eastWalk(startLat = cellCenterLat(1_733_000), seconds = 300)
        // Converts metre offsets from the first fix into degrees, using the shrunken longitude
        // scale at that latitude.
        val zoneAt = { metersEast: Double, metersNorth: Double, mode: PrivacyZoneMode ->
            PrivacyZone(
                id = "z",
                centerLat = fixes[0].lat + metersNorth / 111_320.0,
                centerLon = fixes[0].lon + metersEast / (111_320.0 * cos(Math.toRadians(fixes[0].lat))),
                radiusM = 50.0,
                mode = mode,
            )
        }
        // A strict zone 100 m along the walk is touched, so no package is built and the raw
        // session is to be cleared.
        assertEquals(
            PrivacyPackagePlan.NoPackage("privacy_zone_strict_touch", clearRawSession = true),
            plan(samples, fixes, listOf(zoneAt(100.0, 0.0, PrivacyZoneMode.STRICT))),
        )
        // 103 m north of a walk along a cell row's middle: no fix or leg touches the zone (100 m
        // with accuracy 0), but the cells' north edges, 4 m nearer, do.
        val exactFixes = fixes.map { it.copy(horizontalAccuracyM = 0.0) }
        val beside = zoneAt(200.0, 103.0, PrivacyZoneMode.STRICT)
        // The session filter lets this walk through, yet the plan still refuses it, because the
        // check also covers the cell squares the walk fills.
        assertTrue(PrivacyZonePolicy.filterSession(samples, exactFixes, emptyList(), listOf(beside)) is PrivacySessionFilterResult.Ready)
        assertEquals(
            PrivacyPackagePlan.NoPackage("privacy_zone_strict_touch", clearRawSession = true),
            plan(samples, exactFixes, listOf(beside)),
        )

        // A balanced zone 300 m along the 420 m walk cuts it into the runs before and after it.
        val balanced = zoneAt(300.0, 0.0, PrivacyZoneMode.BALANCED)
        val session = (PrivacyZonePolicy.filterSession(samples, fixes, emptyList(), listOf(balanced))
            as PrivacySessionFilterResult.Ready).session
        assertEquals(2, session.segments.size)
        session.segments.forEach { segment ->
            assertTrue(segment.magSamples.isNotEmpty())
            assertTrue(segment.magSamples.all { it.timeMs >= segment.locationFixes.first().timeMs && it.timeMs < segment.locationFixes.last().timeMs })
            // Every fix kept in a segment lies more than 104 m from the zone centre.
            assertTrue(segment.locationFixes.all { distanceM(it.lat, it.lon, balanced) > 104.0 })
        }
        val all = (plan(samples, fixes, emptyList()) as PrivacyPackagePlan.Ready).model.cells
        val kept = (plan(samples, fixes, listOf(balanced)) as PrivacyPackagePlan.Ready).model.cells
        // The cells near the zone and the short run past it are left out; the start of the walk stays.
        assertTrue(kept.size in 5 until all.size)
        assertEquals(all.first().cellId, kept.first().cellId)
        // None of the kept cell squares reaches the zone.
        assertTrue(kept.none { PrivacyZonePolicy.cellSquareIntersects(balanced, it.cellId, size) })
    }

    @Test
    fun samplesArePlacedBetweenFixesAndNotOutsideThem() {
        val row = 1_733_000L
        val col = 2_000_000L
        // Fixes at columns +0.5 (t=0) and +8.5 (t=8 s) move one cell per second, so a sample at t
        // s is placed in column col + t.
        val fixes = listOf(fixAt(0.0, row, col + 0.5), fixAt(8_000.0, row, col + 8.5))
        // The samples at -0.5 s and 8.5 s lie outside the fixes' time range and are dropped; 1 s
        // goes to col+1, three at 4 s to col+4, and 8 s, on the last fix, to col+8.
        val samples = listOf(-500.0, 1_000.0, 4_000.0, 4_000.0, 4_000.0, 8_000.0, 8_500.0).map(::sampleAt)
        val cells = (plan(samples, fixes, emptyList()) as PrivacyPackagePlan.Ready).model.cells
        assertEquals(
            mapOf("fl_${row}_${col + 1}" to 1, "fl_${row}_${col + 4}" to 3, "fl_${row}_${col + 8}" to 1),
            cells.associate { it.cellId to it.sampleCount },
        )
        // Every sample read 30 µT; the session offset brings them to the 45 µT target.
        assertTrue(cells.all { it.medianNt == 45_000.0 && it.timeBucket == "2026-03" })
    }

    @Test
    fun fixesThatCannotPlaceSamplesAreDropped() {
        val row = 1_733_000L
        val col = 2_000_000L
        val good = listOf(fixAt(0.0, row, col + 0.5), fixAt(8_000.0, row, col + 8.5))
        // Only good[0] and good[1] can place samples; the other three fixes are dropped.
        val fixes = listOf(
            good[0],
            // Too coarse: 80 m accuracy, a kilometre north.
            fixAt(4_000.0, row + 125, col + 4.5).copy(horizontalAccuracyM = 80.0),
            good[1],
            // Same time as a kept fix, a kilometre south.
            fixAt(8_000.0, row - 125, col + 8.5),
            fixAt(6_000.0, row, col + 6.5).copy(lat = Double.NaN),
        )
        val samples = listOf(4_000.0, 6_000.0, 8_000.0).map(::sampleAt)
        val cells = (plan(samples, fixes, emptyList()) as PrivacyPackagePlan.Ready).model.cells
        // Samples at 4, 6 and 8 s are placed between the two good fixes, at columns +4.5, +6.5 and
        // +8.5.
        assertEquals(listOf("fl_${row}_${col + 4}", "fl_${row}_${col + 6}", "fl_${row}_${col + 8}"), cells.map { it.cellId })

        // About 11 km north of the walk, so the zone only brings the session through the filter
        // and removes no fix.
        val far = PrivacyZone("far", cellCenterLat(row) + 0.1, good[0].lon, 50.0, PrivacyZoneMode.BALANCED)
        val session = (PrivacyZonePolicy.filterSession(samples, fixes.dropLast(1), emptyList(), listOf(far))
            as PrivacySessionFilterResult.Ready).session
        // The filtered session is a single segment holding exactly the two good fixes.
        assertEquals(listOf(good), session.segments.map { it.locationFixes })
    }

    @Test
    fun subcellValuesNeedThreeSamplesAndRoundAnEvenMedianUp() {
        val accumulator = CoverageAccumulator()
        // Subcell (1, 1) gets 3 samples: median 12, deviations 2, 0 and 8, so MAD 2.
        listOf(10, 12, 20).forEach { accumulator.paint(inSubcell(1, 1, 4.0), it, size, 8.0) }
        // Two samples are too few for a value, but the subcell is still marked filled in the mask.
        listOf(500, 501).forEach { accumulator.paint(inSubcell(2, 6, 4.0), it, size, 8.0) }
        listOf(40_010, 40_011, 40_012, 40_020).forEach { accumulator.paint(inSubcell(5, 5, 4.0), it, size, 8.0) }
        val block = accumulator.toCoverageBlock()!!
        // (5, 5): the middle pair 40011 and 40012 gives 40012; deviations 2, 1, 0, 8 give MAD 2.
        assertEquals(listOf(SubcellValue(9, 12, 3, 2), SubcellValue(45, 40_012, 4, 2)), block.subcellValues)
        // 3 + 2 + 4 samples: the count includes the subcell that got no value.
        assertEquals(9, block.sampleCount)
        val filled = CoverageMask8x8.decode(block.maskHex)!!
        assertTrue(filled.isFilled(1, 1) && filled.isFilled(2, 6) && filled.isFilled(5, 5))
        assertEquals("fixed_2m_v1", block.coverageRadiusPolicy)
    }

    @Test
    fun accuracyBucketIncludesItsUpperEdgeAndTheWorstWins() {
        val cases = listOf(
            listOf(3.0) to "le_3m",
            listOf(3.001) to "gt_3_le_5m",
            listOf(5.0) to "gt_3_le_5m",
            listOf(10.0) to "gt_5_le_10m",
            listOf(10.001) to "gt_10_le_20m",
            listOf(20.0) to "gt_10_le_20m",
            listOf(20.001) to "gt_20m",
            listOf(Double.NaN, 4.0) to "gt_3_le_5m",
            listOf(2.0, 12.0, 1.0) to "gt_10_le_20m",
            listOf(Double.NaN) to null,
            listOf(-1.0) to null,
        )
        // Each case paints one or more samples into the same subcell, one accuracy per sample.
        cases.forEach { (haccs, label) ->
            val accumulator = CoverageAccumulator()
            haccs.forEach { accumulator.paint(inSubcell(3, 3, it), 45_000, size, 8.0) }
            assertEquals("hacc $haccs", label, accumulator.toCoverageBlock()?.haccBucket)
        }
        // An accumulator with nothing painted gives no coverage block at all.
        assertNull(CoverageAccumulator().toCoverageBlock())
    }

    /**
     * The fixed generatedAt of T0 keeps the time bucket at 2026-03 on every run.
     */
    private fun plan(samples: List<MagSample>, fixes: List<LocationFix>, zones: List<PrivacyZone>) =
        PrivacyZonePolicy.planPackage(
            magSamples = samples,
            locationFixes = fixes,
            anchorObservations = emptyList(),
            zones = zones,
            cellSizeDeg = size,
            cellSizeM = MagpkgWriter.WALKING_CELL_SIZE_M,
            targetMagnitudeUt = MagpkgWriter.TARGET_MAGNITUDE_UT,
            noticeAcknowledged = true,
            noticePolicyVersion = MagpkgWriter.NOTICE_POLICY_VERSION,
            generatedAt = Instant.ofEpochMilli(T0.toLong()),
        )

    /**
     * Latitude of the middle of cell row [row].
     */
    private fun cellCenterLat(row: Long) = -90.0 + (row + 0.5) * size

    /** A fix on the middle of cell row [row], at a fractional cell column. */
    private fun fixAt(offsetMs: Double, row: Long, col: Double) =
        LocationFix(T0 + offsetMs, cellCenterLat(row), -180.0 + col * size, 180.0, 4.0, 1.0)

    /**
     * A 30 µT reading along x alone, so the magnitude is 30 µT.
     */
    private fun sampleAt(offsetMs: Double) = MagSample(T0 + offsetMs, 30.0, 0.0, 0.0)

    /**
     * The centre of subcell (subRow, subCol) in the 8 × 8 grid of cell (1_733_000, 2_000_000).
     */
    private fun inSubcell(subRow: Int, subCol: Int, haccM: Double) = LocationFix(
        timeMs = T0,
        lat = -90.0 + (1_733_000 + (subRow + 0.5) / 8) * size,
        lon = -180.0 + (2_000_000 + (subCol + 0.5) / 8) * size,
        altitudeM = null,
        horizontalAccuracyM = haccM,
        speedMps = 0.0,
    )

    /**
     * Flat-earth distance in metres, with longitude scaled by the cosine of the zone's latitude;
     * close enough over a few hundred metres.
     */
    private fun distanceM(lat: Double, lon: Double, zone: PrivacyZone): Double = Math.hypot(
        (lat - zone.centerLat) * 111_320.0,
        (lon - zone.centerLon) * 111_320.0 * cos(Math.toRadians(zone.centerLat)),
    )
}

/** The session start used by these tests, in March 2026. */
internal val T0: Double = Instant.parse("2026-03-15T12:00:00Z").toEpochMilli().toDouble()

/**
 * A walk due east at 1.4 m/s from (startLat, 16.37): a fix every 2 s (accuracy 4 m, altitude
 * rising 1 m a minute) and [samplesPerS] magnetometer samples a second around 30 µT, none inside
 * [skipS].
 */
internal fun eastWalk(
    startLat: Double,
    seconds: Int,
    samplesPerS: Int = 5,
    skipS: ClosedFloatingPointRange<Double>? = null,
): Pair<List<MagSample>, List<LocationFix>> {
    val metersPerLonDeg = 111_320.0 * cos(Math.toRadians(startLat))
    // One fix every 2 s, so 300 s gives 151 fixes, the last at t=300 s.
    val fixes = (0..seconds step 2).map { s ->
        LocationFix(T0 + s * 1000.0, startLat, 16.37 + 1.4 * s / metersPerLonDeg, 180.0 + s / 60.0, 4.0, 1.4)
    }
    // Sample times are i / samplesPerS seconds; the skip is applied before indexing, so the
    // readings' cycles count only the samples that were kept.
    val samples = (0..seconds * samplesPerS)
        .map { it.toDouble() / samplesPerS }
        .filter { skipS == null || it !in skipS }
        .mapIndexed { i, s -> MagSample(T0 + s * 1000.0, 28.0 + (i % 5) * 0.2, 6.0, -9.0 - floor(i / 7.0) % 2 * 0.3) }
    return samples to fixes
}
