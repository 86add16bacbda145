/*
 * Holds the location fixes and magnetometer samples of one kept segment.
 */
package com.obvovan.fieldmonitor.core

data class RetainedSegment(
    val locationFixes: List<LocationFix>,
    val magSamples: List<MagSample>,
)
