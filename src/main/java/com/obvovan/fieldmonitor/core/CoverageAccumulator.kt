package com.obvovan.fieldmonitor.core

import com.obvovan.fieldmonitor.CoverageMask8x8
import java.io.IOException
import kotlin.math.abs

/**
 * Accumulates coverage for one cell in memory.
 */
internal class CoverageAccumulator {
    /**
     * One flag per subcell of the 8x8 mask; once set it is never cleared.
     */
    private val filled = BooleanArray(CoverageMask8x8.CELL_COUNT)
    private var paintedSamples = 0
    // Worst (coarsest) HACC bucket seen across painted samples.
    private var worstHaccBucket: HaccBucket? = null

    /** Paints a sample's coverage radius into the mask and records its value for the centre subcell. */
    fun paint(
        location: LocationFix,
        magnitudeNt: Int,
        cellSizeDeg: Double,
        cellSizeM: Double,
    ) {
        val (subcellRow, subcellCol) = subcellFor(location.lat, location.lon, cellSizeDeg)
        // A location outside the 8x8 grid is dropped entirely: no paint, no count, no value.
        val centre = CoverageMask8x8.index(subcellRow, subcellCol) ?: return
        val radiusIndexes = CoverageMask8x8
            .indexesWithinRadius(subcellRow, subcellCol, 2.0, cellSizeM)
        // Returning before the counter keeps sampleCount equal to samples that actually painted
        // something.
        if (radiusIndexes.isEmpty()) return
        radiusIndexes.forEach { filled[it] = true }
        paintedSamples++
        actualSubcellSamples
            .getOrPut(centre) { mutableListOf() }
            .add(magnitudeNt)
        val bucket = haccBucketFor(location.horizontalAccuracyM)
        // A null bucket leaves the current worst unchanged, so one known accuracy is enough to
        // keep a bucket.
        worstHaccBucket = listOfNotNull(worstHaccBucket, bucket).maxByOrNull { it.order }
    }

    /** The accumulated block, or null when nothing was covered or no accuracy bucket is known. */
    @Throws(IOException::class)
    fun toCoverageBlock(): CoverageBlock? {
        // A painted sample without a known accuracy bucket still yields null below.
        if (paintedSamples <= 0 || !filled.any()) return null
        return CoverageBlock(
            maskHex = CoverageMask8x8.encodeFilled(filled),
            coverageRadiusPolicy = "fixed_2m_v1",
            haccBucket = worstHaccBucket?.label ?: return null,
            sampleCount = paintedSamples,
            subcellValues = actualSubcellSamples.mapNotNull { (index, samples) ->
                toSubcellValue(samples, index)
            }.sortedBy { it.index },
        )
    }

    private val actualSubcellSamples = mutableMapOf<Int, MutableList<Int>>()

    private fun toSubcellValue(samples: List<Int>, index: Int): SubcellValue? {
        // Needs at least three samples; reports the median and the median absolute deviation.
        if (samples.size < 3) return null
        val median = medianIntHalfUp(samples)
        // For samples 10, 12 and 20 the median is 12, the deviations are 2, 0 and 8, and the MAD
        // is 2.
        val mad = medianIntHalfUp(samples.map { abs(it - median) })
        return SubcellValue(index, median, samples.size, mad)
    }
}
