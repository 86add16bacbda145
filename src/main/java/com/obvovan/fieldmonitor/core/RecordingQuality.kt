/*
 * Turns aggregate cells, sample timestamps and optional movement statistics into readiness checks,
 * gap counts and one verdict per package. packageQuality converts each cell median from nT to µT,
 * takes the median of those, infers a movement class, then runs ordered checks where the first
 * matching branch picks the verdict and its reasons. Only the last branch can give GOOD_FOR_MAP,
 * and only when it collects no reason.
 */
package com.obvovan.fieldmonitor.core

/** Quality thresholds and verdicts for recorded packages. */
object RecordingQuality {
    const val BUILD_USABLE_FIXES = 2
    const val GPS_READY_RECENT_FIXES = 2
    const val TARGET_GOOD_FIXES = 5
    const val MAG_GAP_THRESHOLD_S = 1.0
    const val CLEAN_MIN_UT = 40.0
    const val CLEAN_MAX_UT = 60.0
    /** Medians inside this band with vehicle or mixed movement are labelled vehicle-biased. */
    const val BIASED_MIN_UT = 60.0
    const val BIASED_MAX_UT = 150.0
    const val SOLID_CONFIDENCE_THRESHOLD = 0.30
    const val GOOD_FOR_MAP_MIN_CELLS = 15
    const val CONTAMINATED_LOW_UT = 20.0
    const val CONTAMINATED_HIGH_UT = 150.0
    const val REFERENCE_CALIBRATION = "real_walks_2026-07-06"

    fun buildReady(usableFixes: Int): Boolean = usableFixes >= BUILD_USABLE_FIXES

    fun gpsReady(recentGoodFixes: Int): Boolean = recentGoodFixes >= GPS_READY_RECENT_FIXES

    /**
     * True only when a previous timestamp exists and the step is over one second; 1000 then 2500
     * ms is a gap, but 1000 then exactly 2000 ms is not.
     */
    fun isMagGap(previousMs: Double?, currentMs: Double): Boolean =
        previousMs != null &&
            (currentMs - previousMs) / 1000.0 > MAG_GAP_THRESHOLD_S

    /** Count gaps > 1 s in a sorted list of sample timestamps (ms). */
    fun gapSummary(sampleTimesMs: List<Double>): GapSummary {
        var count = 0
        var longest = 0.0
        var last: Double? = null
        sampleTimesMs.forEach { t ->
            last?.let { prev ->
                val gap = (t - prev) / 1000.0
                if (gap > MAG_GAP_THRESHOLD_S) {
                    count += 1
                    if (gap > longest) longest = gap
                }
            }
            last = t
        }
        // Empty or single-element input returns zero gaps and a longest gap of 0.0.
        return GapSummary(count, longest)
    }

    fun packageQuality(
        cells: List<AggregateCell>,
        gapCount: Int,
        localTestOnly: Boolean,
        vehicleGrid: Boolean,
        movementSummary: MovementSummary? = null,
    ): PackageQuality {
        val medianUt = cells.map { it.medianNt / 1000.0 }.medianOrNull()
        // Share of cells with confidence strictly above 0.30, or null for no cells so nothing
        // divides by zero; 3 of 4 above gives 0.75.
        val confidenceFraction = if (cells.isEmpty()) null else
            cells.count { it.confidence > SOLID_CONFIDENCE_THRESHOLD }.toDouble() / cells.size
        val inferredMovement = inferMovementClass(
            declaredVehicle = vehicleGrid,
            medianUt = medianUt,
            summary = movementSummary,
        )
        val reasons = mutableListOf<String>()
        // The first three branches are final, so their reasons never mix with the checks in the
        // last branch.
        val verdict = when {
            medianUt == null -> {
                reasons.add("median_missing")
                "LAB_ONLY"
            }
            medianUt < CONTAMINATED_LOW_UT || medianUt > CONTAMINATED_HIGH_UT -> {
                reasons.add("median_outside_20_150_uT")
                "BAD_SIGNAL"
            }
            medianUt in BIASED_MIN_UT..BIASED_MAX_UT && inferredMovement in setOf("vehicle", "mixed") -> {
                reasons.add("biased_band_with_vehicle_movement")
                "VEHICLE_BIASED"
            }
            else -> {
                // The median here is from 20 to just under 60 µT, because any median in 60..150
                // makes inferMovementClass return at least mixed, which the branch above catches.
                if (inferredMovement == "vehicle") {
                    reasons.add("vehicle_movement_detected")
                    if (!vehicleGrid) {
                        reasons.add("vehicle_movement_with_walk_grid")
                    }
                }
                if (localTestOnly) reasons.add("local_test_only")
                if (cells.size < GOOD_FOR_MAP_MIN_CELLS) reasons.add("cells_below_$GOOD_FOR_MAP_MIN_CELLS")
                if (medianUt !in CLEAN_MIN_UT..CLEAN_MAX_UT) reasons.add("median_outside_clean_40_60_uT")
                if (gapCount != 0) reasons.add("gap_count_nonzero")
                // Any collected reason demotes the package; 12 cells at a 50 µT median with no
                // gaps gets only cells_below_15 and so LAB_ONLY.
                if (reasons.isEmpty()) "GOOD_FOR_MAP" else "LAB_ONLY"
            }
        }
        return PackageQuality(
            verdict = verdict,
            movementClass = inferredMovement,
            medianUt = medianUt,
            confidenceSolidFraction = confidenceFraction,
            confidenceThreshold = SOLID_CONFIDENCE_THRESHOLD,
            reasons = reasons,
            calibrationRef = REFERENCE_CALIBRATION,
        )
    }

    private fun inferMovementClass(
        declaredVehicle: Boolean,
        medianUt: Double?,
        summary: MovementSummary?,
    ): String = when {
        // A declared vehicle grid wins, then measured motion, and only then does a median in the
        // biased band alone give mixed.
        declaredVehicle -> "vehicle"
        summary != null && summary.looksLikeVehicleMotion() -> "vehicle"
        medianUt != null && medianUt in BIASED_MIN_UT..BIASED_MAX_UT -> "mixed"
        else -> "walk"
    }

    /**
     * Any one condition is enough: a 0.10 share above 8 m/s, a 0.50 share above 3 m/s, extent over
     * 1500 m, altitude range over 60 m, or over 30 cells a minute; a missing optional value counts
     * as 0.
     */
    private fun MovementSummary.looksLikeVehicleMotion(): Boolean =
        speedBucketFractions.eightPlusMps >= 0.10 ||
            (speedBucketFractions.threeToEightMps + speedBucketFractions.eightPlusMps) >= 0.50 ||
            totalExtentM > 1500.0 ||
            (altitudeRangeM ?: 0.0) > 60.0 ||
            (cellsPerMinute ?: 0.0) > 30.0

    private fun List<Double>.medianOrNull(): Double? {
        if (isEmpty()) return null
        val sorted = sorted()
        val mid = sorted.size / 2
        // Even sizes average the two middle values, so [40, 50, 55, 70] gives 52.5.
        return if (sorted.size % 2 == 1) sorted[mid] else (sorted[mid - 1] + sorted[mid]) / 2
    }

    data class GapSummary(val gapCount: Int, val longestGapS: Double)

    data class PackageQuality(
        val verdict: String,
        val movementClass: String,
        val medianUt: Double?,
        val confidenceSolidFraction: Double?,
        val confidenceThreshold: Double,
        val reasons: List<String>,
        val calibrationRef: String,
    )
}
