/*
 * Freshness gates for the live cursor. A magnetometer reading is shown only when the cursor is
 * enabled, the map is visible, no recording is running, the value is finite and the sample is
 * recent. Positions have their own, longer age window.
 */
package com.obvovan.fieldmonitor

object LiveFieldCursorPolicy {
    const val MAGNETOMETER_MAX_AGE_MS: Long = 1_500L
    const val POSITION_MAX_AGE_MS: Long = 10_000L

    fun magnitudeForDisplay(
        enabled: Boolean,
        mapVisible: Boolean,
        recording: Boolean,
        activatedAtElapsedMs: Long,
        nowElapsedMs: Long,
        magnitudeUt: Double?,
        sampledAtElapsedMs: Long?,
    ): Double? {
        if (!enabled || !mapVisible || recording || magnitudeUt?.isFinite() != true) return null
        val sampleAt = sampledAtElapsedMs ?: return null
        // Rejects readings taken before the cursor was activated, so a reading from an earlier
        // session never appears.
        if (sampleAt < activatedAtElapsedMs) return null
        val age = nowElapsedMs - sampleAt
        // Both age ranges include their ends: a sample exactly 1500 ms old still shows, and one
        // 1501 ms old does not. A negative age, from a timestamp later than now, also fails.
        return magnitudeUt.takeIf { age in 0..MAGNETOMETER_MAX_AGE_MS }
    }

    fun positionIsCurrent(
        nowElapsedMs: Long,
        positionElapsedMs: Long?,
    ): Boolean = positionElapsedMs?.let { nowElapsedMs - it in 0..POSITION_MAX_AGE_MS } == true
}
