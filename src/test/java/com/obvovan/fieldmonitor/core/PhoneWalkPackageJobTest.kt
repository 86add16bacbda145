package com.obvovan.fieldmonitor.core

import com.obvovan.fieldmonitor.AnchorObservation
import com.obvovan.fieldmonitor.LocalPackageRepository
import com.obvovan.fieldmonitor.MapSubcellValue
import com.obvovan.fieldmonitor.PackagePrivacyScanResult
import com.obvovan.fieldmonitor.PackagePrivacyScanner
import com.obvovan.fieldmonitor.SubcellValueState
import com.obvovan.fieldmonitor.stubs.AndroidKeyStoreProvider
import java.io.File
import java.time.Instant
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 2's package build: planPackage, PrivacyPackageCommitter.write, LocalPackageRepository.parseFile. */
@RunWith(RobolectricTestRunner::class)
class PhoneWalkPackageJobTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Serves as both the grid size passed to planPackage and the tolerance, in degrees, for cell
     * centres.
     */
    private val size = MagpkgWriter.WALKING_CELL_SIZE_DEG

    @Before
    fun setUp() {
        // install empties the in-memory key map, so each test starts with no keys left from an
        // earlier one.
        AndroidKeyStoreProvider.install()
    }

    @Test
    fun walkedSessionBecomesAPackageThatParsesBackAndScansSafe() {
        // 84 m east with a 2 s break in the magnetometer, and one tag seen at the start.
        val (samples, fixes) = eastWalk(startLat = 48.2, seconds = 60, samplesPerS = 10, skipS = 30.05..31.95)
        val anchor = AnchorObservation("tag-7", 7, 0, 0.9, "gps", 48.2, 16.37, 3.0)
        val file = File(folder.root, "packages/walk.magpkg")
        val plan = build(samples, fixes, listOf(anchor))
        // write returns the target file when it succeeds; the second test treats a null result as
        // failure.
        assertEquals(file, PrivacyPackageCommitter.write(plan, file))

        val parsed = LocalPackageRepository.parseFile(file)
        assertTrue(parsed.valid)
        val cells = parsed.cells
        assertTrue(cells.size >= 12)
        val endLon = fixes.last().lon
        cells.forEach { cell ->
            assertEquals(48.2, cell.centerLat, size)
            // A centre may lie up to one cell outside the span of the fixes, because it is the
            // centre of whichever cell holds an edge fix.
            assertTrue(cell.centerLon in 16.37 - size..endLon + size)
            assertEquals(45.0, cell.medianUt, 0.3)
        }
        // Cells come back ordered west to east, following the walk.
        assertTrue(cells.zipWithNext().all { (a, b) -> a.centerLon < b.centerLon })
        assertTrue(cells.any { it.coverageMask8x8 != null && it.subcellValueState == SubcellValueState.INCLUDED })
        val summary = parsed.summary!!
        assertEquals(cells.size, summary.cells)
        assertEquals(samples.size, summary.samples)
        // At 0.1 s spacing, dropping 30.05..31.95 leaves 30.0 s and 32.0 s as neighbours, which is
        // one gap of 2.0 s.
        assertEquals(1, summary.gapCount)
        assertEquals(2.0, summary.longestGapS, 1e-6)
        assertEquals("walk 8 m", summary.gridLabel)

        val bytes = file.readBytes()
        val root = JSONObject(String(bytes, Charsets.UTF_8))
        val first = root.getJSONArray("cells").getJSONObject(0)
        // The bucket holds only the year and month, no day.
        assertEquals("2026-03", first.getString("time_bucket"))
        assertEquals("gps", first.getString("altitude_source"))
        val breakdown = first.getJSONObject("confidence_breakdown")
        // Confidence is the sample-count score scaled down by each of the three penalty fractions
        // in turn.
        assertEquals(
            breakdown.getDouble("sample_count_score") *
                (1 - breakdown.getDouble("variance_penalty")) *
                (1 - breakdown.getDouble("jump_penalty")) *
                (1 - breakdown.getDouble("filtered_fraction")),
            first.getDouble("confidence"),
            1e-9,
        )
        assertEquals(1, root.getJSONArray("anchor_observations").length())
        // 0.01° of latitude is about 1.1 km, far beyond the zone's 100 radius, so the scan must
        // not flag the walk.
        val elsewhere = PrivacyZone("home", 48.21, 16.37, 100.0)
        assertEquals(PackagePrivacyScanResult.Safe, PackagePrivacyScanner.scan(bytes, listOf(elsewhere)))
    }

    @Test
    fun subcellValuesAreReadBackAtTheCornersWhereTheyWereTaken() {
        // Standing 10 s in the south-west corner of one cell, then 10 s in the north-west corner
        // of the cell three columns east; no samples while walking between them.
        val row = 1_933_000L
        val col = 2_735_000L
        // subRow 0 is the southernmost of the eight subrows and subRow 7 the northernmost; the
        // fixed 0.5/8 offset keeps every fix in the westernmost subcolumn.
        fun corner(timeS: Int, c: Long, subRow: Int) = LocationFix(
            T0 + timeS * 1000.0,
            -90.0 + (row + (subRow + 0.5) / 8) * size,
            -180.0 + (c + 0.5 / 8) * size,
            null,
            3.0,
            0.0,
        )
        val fixes = listOf(corner(0, col, 0), corner(10, col, 0), corner(20, col + 3, 7), corner(30, col + 3, 7))
        // 100 samples at 0–9.9 s and 100 at 20–29.9 s, so each corner's pair of fixes brackets
        // exactly one block.
        val samples = ((0 until 100) + (200 until 300)).map { MagSample(T0 + it * 100.0, 0.0, 31.0, 0.0) }
        val file = PrivacyPackageCommitter.write(build(samples, fixes, emptyList()), File(folder.root, "corners.magpkg"))!!

        val cells = LocalPackageRepository.parseFile(file).cells.associateBy { it.cellId }
        val west = cells.getValue("fl_${row}_$col")
        val east = cells.getValue("fl_${row}_${col + 3}")
        // Subcell index is subRow × 8 + subCol, so the south-west corner is 0 and the north-west
        // corner is 7 × 8 + 0 = 56.
        assertEquals(listOf(MapSubcellValue(0, 45.0, 100, 1, 0.0)), west.subcellValues)
        assertEquals(listOf(MapSubcellValue(56, 45.0, 100, 1, 0.0)), east.subcellValues)
        // The 2 m coverage radius in 1 m subcells: the corner and its neighbours within two.
        assertEquals("e0c0800000000000", west.coverageMask8x8)
        // The first hex byte is subrow 0 and its top bit is column 0; e0, c0, 80 is three, two and
        // one subcells from the corner, and the east cell shows the same shape in subrows 7, 6, 5.
        assertEquals("000000000080c0e0", east.coverageMask8x8)
    }

    private fun build(samples: List<MagSample>, fixes: List<LocationFix>, anchors: List<AnchorObservation>) =
        PrivacyZonePolicy.planPackage(
            magSamples = samples,
            locationFixes = fixes,
            anchorObservations = anchors,
            zones = emptyList(),
            cellSizeDeg = size,
            cellSizeM = MagpkgWriter.WALKING_CELL_SIZE_M,
            targetMagnitudeUt = MagpkgWriter.TARGET_MAGNITUDE_UT,
            noticeAcknowledged = true,
            noticePolicyVersion = MagpkgWriter.NOTICE_POLICY_VERSION,
            generatedAt = Instant.parse("2026-03-15T12:05:00Z"),
        )
}
