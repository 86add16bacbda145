/*
 * Keeps a sliding window of at most 20 finite readings, and on each add checks whether the last 6
 * are both steady (median absolute deviation at most 1.5 µT) and all within 40–60 µT; if so their
 * median becomes the baseline, otherwise a rejection is counted. Each reading then reports the
 * delta from the last accepted baseline, the baseline state and a class from auraClass.
 */
package com.obvovan.fieldmonitor.core

import kotlin.math.abs

/** Classifies magnetic readings against a learned, stable baseline. */
object DistortionAura {
    private const val WINDOW_SIZE = 20
    private const val MIN_BASELINE_SAMPLES = 6
    private const val STABLE_MAD_MAX_UT = 1.5
    private const val PLAUSIBLE_MIN_UT = 40.0
    private const val PLAUSIBLE_MAX_UT = 60.0
    /**
     * After 20 rejected adds in a row the kept baseline is reported as "baseline_held"; one
     * accepted window resets the count.
     */
    private const val BASELINE_HOLD_AFTER_REJECTED = 20

    /**
     * Unlisted classes fall through to the delta: null means no baseline yet, and |delta| ≥ 20 µT,
     * e.g. 68 against a 47 baseline, gives "biased".
     */
    fun auraClass(magneticClass: String, deltaUt: Double?) = when (magneticClass) {
        "weak/invalid" -> "weak/invalid"
        "heavily contaminated" -> "heavily_contaminated"
        "biased" -> "biased"
        else -> if (deltaUt == null) "baseline_learning" else if (abs(deltaUt) >= 20.0) "biased" else "clean"
    }

    private fun isStable(values: List<Double>): Boolean {
        if (values.size < MIN_BASELINE_SAMPLES) return false
        return mad(values.takeLast(MIN_BASELINE_SAMPLES)) <= STABLE_MAD_MAX_UT
    }

    private fun mad(values: List<Double>): Double {
        // Infinity keeps an empty list from ever counting as stable.
        if (values.isEmpty()) return Double.POSITIVE_INFINITY
        val center = median(values)
        return median(values.map { abs(it - center) })
    }

    private fun median(values: List<Double>): Double {
        require(values.isNotEmpty()) { "median requires values" }
        val sorted = values.sorted()
        val midpoint = sorted.size / 2
        // Even sizes average the two middle values: [1, 2, 3, 4] gives 2.5.
        return if (sorted.size % 2 == 0) (sorted[midpoint - 1] + sorted[midpoint]) / 2.0 else sorted[midpoint]
    }

    class Tracker {
        private val recent = ArrayDeque<Double>()
        private var lastGoodBaseline: Double? = null
        private var rejectedSinceEligible = 0

        fun add(valueUt: Double?): AuraReading {
            // Null or non-finite input is not stored and leaves the rejection count unchanged, but
            // still reports the current baseline.
            if (valueUt == null || !valueUt.isFinite()) return reading(null)
            recent.addLast(valueUt)
            while (recent.size > WINDOW_SIZE) recent.removeFirst()
            val stable = isStable(recent.toList())
            val eligibleWindow = recent.toList().takeLast(MIN_BASELINE_SAMPLES)
            val plausible = eligibleWindow.size >= MIN_BASELINE_SAMPLES &&
                eligibleWindow.all { it in PLAUSIBLE_MIN_UT..PLAUSIBLE_MAX_UT }
            if (stable && plausible) {
                rejectedSinceEligible = 0
                lastGoodBaseline = median(eligibleWindow)
            } else rejectedSinceEligible += 1
            return reading(valueUt)
        }

        private fun reading(valueUt: Double?): AuraReading {
            val baseline = lastGoodBaseline
            val magneticClass = SensorHealth.magneticClass(valueUt?.toFloat())
            // A window can be "stable" yet outside 40–60 µT, so it is not used as a baseline.
            val stability = if (isStable(recent.toList())) "stable" else "unstable"
            val baselineState = when {
                baseline == null -> "baseline_learning"
                rejectedSinceEligible >= BASELINE_HOLD_AFTER_REJECTED -> "baseline_held"
                else -> "baseline_ready"
            }
            val delta = if (baseline == null || valueUt == null) null else valueUt - baseline
            return AuraReading(baseline, delta, stability, baselineState, magneticClass, auraClass(magneticClass, delta))
        }
    }
}
