/*
 * Gap statistics of a recording; gapCount is read by package quality scoring.
 */
package com.obvovan.fieldmonitor.core

data class RecordingHealth(
    val gapCount: Int,
    val longestGapS: Double,
)
