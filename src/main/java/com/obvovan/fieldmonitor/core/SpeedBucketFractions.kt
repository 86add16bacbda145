/*
 * Holds four speed-bucket values, from zero to one m/s up through above eight.
 */
package com.obvovan.fieldmonitor.core

data class SpeedBucketFractions(
    val zeroToOneMps: Double,
    val oneToThreeMps: Double,
    val threeToEightMps: Double,
    val eightPlusMps: Double,
)
