package com.obvovan.fieldmonitor.core

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

/*
 * The package-building science: which fixes are kept, where a sample was taken, and how the
 * samples of one cell become an AggregateCell. Times are epoch milliseconds on the clock that the
 * location fixes use; samples and fixes must share it.
 */

private const val METERS_PER_DEGREE = 111_320.0

/** Fixes with a worse horizontal accuracy than this cannot place a sample and are dropped. */
private const val MAX_FIX_ACCURACY_M = 50.0

/** A cell with this many accepted samples or more gets the full sample_count_score of 1. */
private const val FULL_SCORE_SAMPLE_COUNT = 30.0

/** In-cell variance (nT²) at which variance_penalty reaches 1: a spread of 5 µT. */
private const val FULL_VARIANCE_PENALTY_NT2 = 5_000.0 * 5_000.0

/** A step larger than this between consecutive accepted samples of a cell counts as a jump. */
private const val JUMP_STEP_NT = 5_000.0

/**
 * 8 per side gives 64 subcells per cell.
 */
private const val SUBCELLS_PER_SIDE = 8

/**
 * Formatting uses UTC, so a sample near midnight at a month's end is bucketed by UTC, not local
 * time.
 */
private val MONTH_BUCKET = DateTimeFormatter.ofPattern("yyyy-MM").withZone(ZoneOffset.UTC)

fun metersToCellSizeDeg(meters: Double): Double = meters / METERS_PER_DEGREE

/**
 * The 8x8 subcell (row, col) of a point inside its own cell. Rows count northward from the cell's
 * south edge and columns eastward from its west edge, as cell rows and columns count from -90 lat
 * and -180 lon.
 */
internal fun subcellFor(lat: Double, lon: Double, cellSizeDeg: Double): Pair<Int, Int> {
    // Keeps the fractional part of the cell count and scales it to 0..7. For example, 12.3 units
    // gives 0.3 * 8 = 2.4, which is subcell 2.
    fun within(units: Double): Int = floor((units - floor(units)) * SUBCELLS_PER_SIDE).toInt()
    return within((lat + 90.0) / cellSizeDeg) to within((lon + 180.0) / cellSizeDeg)
}

/**
 * The accuracy bucket of a fix; each bucket includes its upper edge, so 3.0 m is le_3m and 3.01 m
 * is gt_3_le_5m. A negative or non-finite accuracy is not known and gives null.
 */
internal fun haccBucketFor(haccM: Double): HaccBucket? = when {
    !haccM.isFinite() || haccM < 0.0 -> null
    haccM <= 3.0 -> HaccBucket.LE_3M
    haccM <= 5.0 -> HaccBucket.GT_3_LE_5M
    haccM <= 10.0 -> HaccBucket.GT_5_LE_10M
    haccM <= 20.0 -> HaccBucket.GT_10_LE_20M
    else -> HaccBucket.GT_20M
}

/**
 * Integer median; an even count averages the two middle values and rounds a half up (toward
 * positive infinity), so 10 and 13 give 12 and -10 and -13 give -11.
 */
internal fun medianIntHalfUp(values: List<Int>): Int {
    require(values.isNotEmpty()) { "median of no values" }
    val sorted = values.sorted()
    val mid = sorted.size / 2
    if (sorted.size % 2 == 1) return sorted[mid]
    // Long keeps the sum of two large Ints from overflowing. floorDiv rounds negatives down where
    // plain division would round toward zero. For -10 and -12, (-22 + 1) floorDiv 2 gives -11,
    // while truncation would give -10.
    return Math.floorDiv(sorted[mid - 1].toLong() + sorted[mid].toLong() + 1L, 2L).toInt()
}

/**
 * The fixes that can place samples, in time order: a fix is dropped when its time, position or
 * accuracy is not valid, when its accuracy is worse than 50 m, or when its time is not later than
 * the last kept fix (interpolation needs strictly increasing times).
 */
internal fun filterLocationFixes(fixes: List<LocationFix>): List<LocationFix> {
    val kept = mutableListOf<LocationFix>()
    // sortedBy is stable, so among fixes sharing one time the earliest in the input is the one
    // kept.
    fixes
        .filter { fix ->
            fix.timeMs.isFinite() &&
                fix.lat.isFinite() && fix.lat in -90.0..90.0 &&
                fix.lon.isFinite() && fix.lon in -180.0..180.0 &&
                fix.horizontalAccuracyM.isFinite() &&
                fix.horizontalAccuracyM in 0.0..MAX_FIX_ACCURACY_M
        }
        .sortedBy(LocationFix::timeMs)
        .forEach { fix ->
            if (kept.isEmpty() || fix.timeMs > kept.last().timeMs) kept += fix
        }
    return kept
}

/**
 * The position at timeMs on the straight leg between the two fixes around it (fixes in strictly
 * increasing time order), or null before the first fix or after the last. Accuracy is the larger
 * of the two fixes', so an interpolated point never claims to be better placed than its ends;
 * altitude is interpolated only when both fixes carry one.
 */
internal fun interpolateLocation(timeMs: Double, fixes: List<LocationFix>): LocationFix? {
    if (fixes.isEmpty() || !timeMs.isFinite()) return null
    if (timeMs < fixes.first().timeMs || timeMs > fixes.last().timeMs) return null
    // The first fix at or after timeMs; the one before it opens the leg.
    var high = fixes.binarySearchBy(timeMs) { it.timeMs }
    // An exact time match returns that fix unchanged, with its own accuracy rather than a leg's
    // worse one.
    if (high >= 0) return fixes[high].copy(timeMs = timeMs)
    // This is the insertion point. It lies in 1..size-1 because timeMs is strictly inside the
    // fixes' time range here.
    high = -high - 1
    val before = fixes[high - 1]
    val after = fixes[high]
    // The divisor is always positive because the fixes' times strictly increase.
    val t = (timeMs - before.timeMs) / (after.timeMs - before.timeMs)
    // Longitude moves the short way round, so a leg across the antimeridian stays short.
    var lonDelta = after.lon - before.lon
    // For example, a leg from 179 to -179 gives a delta of -358, which becomes +2. At t = 0.75 the
    // longitude is 180.5, which the wrap below turns into -179.5.
    if (lonDelta > 180.0) lonDelta -= 360.0
    if (lonDelta < -180.0) lonDelta += 360.0
    var lon = before.lon + t * lonDelta
    if (lon > 180.0) lon -= 360.0
    if (lon < -180.0) lon += 360.0
    val altitude = if (before.altitudeM != null && after.altitudeM != null) {
        before.altitudeM + t * (after.altitudeM - before.altitudeM)
    } else {
        null
    }
    return LocationFix(
        timeMs = timeMs,
        lat = before.lat + t * (after.lat - before.lat),
        lon = lon,
        altitudeM = altitude,
        horizontalAccuracyM = maxOf(before.horizontalAccuracyM, after.horizontalAccuracyM),
        speedMps = before.speedMps + t * (after.speedMps - before.speedMps),
    )
}

/**
 * Places every sample between its segment's kept fixes and aggregates the samples per cell
 * "fl_<row>_<col>" (rows from -90 lat, columns from -180 lon). Samples that cannot be placed or
 * have no finite magnitude take no part.
 *
 * The session offset: the phone's own field shifts every magnitude alike, so all placed samples
 * are shifted by targetMagnitudeUt minus their median, which puts the session median at the
 * target. In each cell a compensated magnitude outside 20..150 µT (RecordingQuality's contaminated
 * band) is filtered out; the rest give the median, MAD, variance and coverage. Confidence is
 * sample_count_score*(1-variance_penalty)*(1-jump_penalty)*(1-filtered_fraction), as MagpkgWriter
 * writes it. Cells are sorted by row and column, so their order does not tell the route.
 */
internal fun aggregatePhoneWalkSegments(
    segments: List<RetainedSegment>,
    cellSizeDeg: Double,
    targetMagnitudeUt: Double,
    cellSizeM: Double,
): List<AggregateCell> {
    val placed = segments.flatMap { segment ->
        val fixes = filterLocationFixes(segment.locationFixes)
        // Sorting by time puts each cell's samples from one segment in time order, and the jump
        // penalty steps through them in that order.
        segment.magSamples.sortedBy(MagSample::timeMs).mapNotNull { sample ->
            val magnitudeUt = sqrt(sample.xUt * sample.xUt + sample.yUt * sample.yUt + sample.zUt * sample.zUt)
            if (!magnitudeUt.isFinite()) return@mapNotNull null
            val location = interpolateLocation(sample.timeMs, fixes) ?: return@mapNotNull null
            PlacedSample(location, magnitudeUt)
        }
    }
    // With nothing placed there is no median to shift by, so no cells are produced.
    if (placed.isEmpty()) return emptyList()
    // The offset comes from every placed sample, including ones the cell filter later drops. For
    // example, with a median of 48 µT and a target of 50 µT, every sample is raised by 2 µT.
    val offsetUt = targetMagnitudeUt - medianOf(placed.map { it.magnitudeUt })
    return placed
        .groupBy { cellIndexFor(it.location.lat, it.location.lon, cellSizeDeg) }
        .toSortedMap(compareBy<Pair<Long, Long>> { it.first }.thenBy { it.second })
        .mapNotNull { (index, samples) ->
            aggregateCell("fl_${index.first}_${index.second}", samples, offsetUt, cellSizeDeg, cellSizeM)
        }
}

/**
 * The walk's movement, from the kept fixes of every segment, or null when no segment has two fixes
 * to move between. Speed shares count fixes by their reported speed; vertical-rate shares count
 * legs between consecutive fixes that both carry altitude (all zero when none do); step rhythm
 * needs an accelerometer this recording does not hold, so it stays null. Extent is the diagonal of
 * the fixes' bounding box; cells per minute divides the packaged cells by the segments' duration.
 */
internal fun movementSummaryForSegments(
    segments: List<RetainedSegment>,
    cells: List<AggregateCell>,
): MovementSummary? {
    // A segment with fewer than two kept fixes adds nothing, not even its fixes to the speed
    // shares.
    val runs = segments.map { filterLocationFixes(it.locationFixes) }.filter { it.size >= 2 }
    if (runs.isEmpty()) return null
    val fixes = runs.flatten()
    fun speedShare(range: (Double) -> Boolean) = fixes.count { range(it.speedMps) }.toDouble() / fixes.size
    // Legs pair fixes within one segment only, never across the privacy cut. The elapsed time is
    // positive because fixes strictly increase.
    val rates = runs.flatMap { run ->
        run.zipWithNext().mapNotNull { (a, b) ->
            if (a.altitudeM == null || b.altitudeM == null) null
            else (b.altitudeM - a.altitudeM) / ((b.timeMs - a.timeMs) / 1000.0)
        }
    }
    fun rateShare(range: (Double) -> Boolean) =
        if (rates.isEmpty()) 0.0 else rates.count(range).toDouble() / rates.size
    val midLat = (fixes.minOf { it.lat } + fixes.maxOf { it.lat }) / 2.0
    // East-west degrees shrink by cos(latitude). For example, 0.001° of both latitude and
    // longitude at 60° gives 111.32 m and 55.66 m, and a diagonal of about 124.5 m.
    val extentM = hypot(
        (fixes.maxOf { it.lat } - fixes.minOf { it.lat }) * METERS_PER_DEGREE,
        (fixes.maxOf { it.lon } - fixes.minOf { it.lon }) * METERS_PER_DEGREE * cos(Math.toRadians(midLat)),
    )
    val altitudes = fixes.mapNotNull { it.altitudeM }
    // This sums only the time inside segments; the time between segments is not counted.
    val minutes = runs.sumOf { it.last().timeMs - it.first().timeMs } / 60_000.0
    return MovementSummary(
        speedBucketFractions = SpeedBucketFractions(
            zeroToOneMps = speedShare { it < 1.0 },
            oneToThreeMps = speedShare { it >= 1.0 && it < 3.0 },
            threeToEightMps = speedShare { it >= 3.0 && it < 8.0 },
            eightPlusMps = speedShare { it >= 8.0 },
        ),
        verticalRateBucketFractions = VerticalRateBucketFractions(
            downTwoPlusMps = rateShare { it <= -2.0 },
            downHalfToTwoMps = rateShare { it > -2.0 && it <= -0.5 },
            flatHalfMps = rateShare { it > -0.5 && it < 0.5 },
            upHalfToTwoMps = rateShare { it >= 0.5 && it < 2.0 },
            upTwoPlusMps = rateShare { it >= 2.0 },
        ),
        stepRhythmFraction = null,
        totalExtentM = extentM,
        altitudeRangeM = if (altitudes.isEmpty()) null else altitudes.max() - altitudes.min(),
        cellsPerMinute = if (minutes > 0.0) cells.size / minutes else null,
    )
}

/**
 * Magnetometer gaps (RecordingQuality.gapSummary) within each segment, summed over segments with
 * the longest kept; the time between segments is a privacy cut, not a gap. Null with no samples.
 */
internal fun recordingHealthForSegments(segments: List<RetainedSegment>): RecordingHealth? {
    val summaries = segments
        .filter { it.magSamples.isNotEmpty() }
        .map { segment -> RecordingQuality.gapSummary(segment.magSamples.map(MagSample::timeMs).sorted()) }
    if (summaries.isEmpty()) return null
    return RecordingHealth(
        gapCount = summaries.sumOf { it.gapCount },
        longestGapS = summaries.maxOf { it.longestGapS },
    )
}

private class PlacedSample(val location: LocationFix, val magnitudeUt: Double)

/** The (row, col) of the cell "fl_<row>_<col>" that holds the point, counted from -90 lat / -180 lon. */
internal fun cellIndexFor(lat: Double, lon: Double, cellSizeDeg: Double): Pair<Long, Long> =
    floor((lat + 90.0) / cellSizeDeg).toLong() to floor((lon + 180.0) / cellSizeDeg).toLong()

/**
 * Returns null when every sample of the cell is filtered out, so that cell is left out of the
 * package.
 */
private fun aggregateCell(
    cellId: String,
    samples: List<PlacedSample>,
    offsetUt: Double,
    cellSizeDeg: Double,
    cellSizeM: Double,
): AggregateCell? {
    val accepted = samples.filter {
        // The band is inclusive at both ends and applies to the compensated magnitude.
        it.magnitudeUt + offsetUt in RecordingQuality.CONTAMINATED_LOW_UT..RecordingQuality.CONTAMINATED_HIGH_UT
    }
    if (accepted.isEmpty()) return null
    /**
     * 1 µT is 1000 nT.
     */
    val valuesNt = accepted.map { (it.magnitudeUt + offsetUt) * 1000.0 }
    val medianNt = medianOf(valuesNt)
    val madNt = medianOf(valuesNt.map { abs(it - medianNt) })
    val meanNt = valuesNt.average()
    /**
     * This is the population variance, dividing by n, not n-1. A 5 µT spread, 25,000,000 nT²,
     * already gives the full penalty.
     */
    val varianceNt2 = valuesNt.sumOf { (it - meanNt) * (it - meanNt) } / valuesNt.size
    /**
     * For example, 15 samples give 15 / 30 = 0.5.
     */
    val sampleCountScore = min(1.0, valuesNt.size / FULL_SCORE_SAMPLE_COUNT)
    val variancePenalty = min(1.0, varianceNt2 / FULL_VARIANCE_PENALTY_NT2)
    /**
     * This is the share of consecutive steps over 5 µT. Eleven samples with two jumps give 2 / 10
     * = 0.2. A cell's samples from different segments sit next to each other, so a step between
     * segments also counts.
     */
    val jumpPenalty = if (valuesNt.size < 2) 0.0 else
        valuesNt.zipWithNext().count { (a, b) -> abs(b - a) > JUMP_STEP_NT }.toDouble() / (valuesNt.size - 1)
    /**
     * samples is never empty, because it is one group of groupBy.
     */
    val filteredFraction = (samples.size - accepted.size).toDouble() / samples.size
    val altitudes = accepted.mapNotNull { it.location.altitudeM }
    /**
     * Each accepted sample paints the coverage with its compensated value rounded to whole nT. The
     * block may be null, which leaves the coverage fields null.
     */
    val coverage = CoverageAccumulator().apply {
        accepted.zip(valuesNt).forEach { (sample, valueNt) ->
            paint(sample.location, valueNt.roundToInt(), cellSizeDeg, cellSizeM)
        }
    }.toCoverageBlock()
    /**
     * For example, 30 samples with a variance penalty of 0.2, no jumps and 10 % filtered give 1 *
     * 0.8 * 1 * 0.9 = 0.72.
     */
    return AggregateCell(
        cellId = cellId,
        medianNt = medianNt,
        sampleCount = valuesNt.size,
        confidence = sampleCountScore * (1 - variancePenalty) * (1 - jumpPenalty) * (1 - filteredFraction),
        // The month of the cell's first accepted sample, in UTC: no finer time leaves the phone.
        timeBucket = MONTH_BUCKET.format(Instant.ofEpochMilli(accepted.minOf { it.location.timeMs }.toLong())),
        madNt = madNt,
        inCellVarianceNt2 = varianceNt2,
        sampleCountScore = sampleCountScore,
        variancePenalty = variancePenalty,
        jumpPenalty = jumpPenalty,
        filteredFraction = filteredFraction,
        medianAltitudeM = if (altitudes.isEmpty()) null else medianOf(altitudes),
        altitudeSource = if (altitudes.isEmpty()) null else "gps",
        coverageMaskHex = coverage?.maskHex,
        coverageRadiusPolicy = coverage?.coverageRadiusPolicy,
        haccBucket = coverage?.haccBucket,
        coverageSampleCount = coverage?.sampleCount,
        subcellValues = coverage?.subcellValues.orEmpty(),
    )
}

/** Median of a non-empty list; an even count averages the two middle values. */
private fun medianOf(values: List<Double>): Double {
    // Every caller passes a non-empty list; an empty one would fail at sorted[-1].
    val sorted = values.sorted()
    val mid = sorted.size / 2
    return if (sorted.size % 2 == 1) sorted[mid] else (sorted[mid - 1] + sorted[mid]) / 2.0
}
