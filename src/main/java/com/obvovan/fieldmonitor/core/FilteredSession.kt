package com.obvovan.fieldmonitor.core

import com.obvovan.fieldmonitor.AnchorObservation

/**
 * Output of running a filter over raw session data.
 */
data class FilteredSession(
    /**
     * The surviving segments after the filter pass, as ordinary
     * RetainedSegments.
     */
    val segments: List<RetainedSegment>,
    val anchorObservations: List<AnchorObservation>,
)
