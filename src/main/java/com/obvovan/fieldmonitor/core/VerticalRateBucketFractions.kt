package com.obvovan.fieldmonitor.core

/**
 * Share of movement per vertical-rate band in m/s, from fast descent to fast climb.
 */
data class VerticalRateBucketFractions(
    val downTwoPlusMps: Double,
    val downHalfToTwoMps: Double,
    val flatHalfMps: Double,
    val upHalfToTwoMps: Double,
    val upTwoPlusMps: Double,
)
