/*
 * Judges magnetometer readings from the field vector's magnitude, a coarse class for that
 * magnitude, the mean sample rate over a timestamp span, and whether one interval is a large gap.
 */
package com.obvovan.fieldmonitor.core

import kotlin.math.sqrt

object SensorHealth {
    /** Sqrt(x²+y²+z²) in µT. Null when fewer than three axes. */
    fun vectorNorm(values: FloatArray): Float? {
        if (values.size < 3) return null
        val x = values[0].toDouble()
        val y = values[1].toDouble()
        val z = values[2].toDouble()
        return sqrt(x * x + y * y + z * z).toFloat()
    }

    /** Rough hint from the field norm — not a calibration guarantee. */
    fun magneticClass(normUt: Float?): String = when {
        normUt == null -> "n/a"
        normUt < 20f -> "weak/invalid"
        normUt <= 70f -> "clean"
        normUt <= 150f -> "biased"
        else -> "heavily contaminated"
    }

    fun sampleRateHz(count: Long, firstTimestampNs: Long?, lastTimestampNs: Long?): Double? {
        if (count < 2 || firstTimestampNs == null || lastTimestampNs == null) return null
        val spanSec = (lastTimestampNs - firstTimestampNs) / 1_000_000_000.0
        if (spanSec <= 0) return null
        // Uses count - 1 intervals over the span, so 101 samples across 2 s give 50 Hz.
        return (count - 1) / spanSec
    }

    fun hasLargeGap(deltaNs: Long, expectedNs: Long?): Boolean {
        if (deltaNs <= 0 || expectedNs == null || expectedNs <= 0) return false
        val absoluteThreshold = 250_000_000L // 250 ms
        // Both limits must be passed; with 20 ms expected, a 100 ms step exceeds three times that
        // but not 250 ms, so it is no gap.
        return deltaNs > expectedNs * 3 && deltaNs > absoluteThreshold
    }
}
