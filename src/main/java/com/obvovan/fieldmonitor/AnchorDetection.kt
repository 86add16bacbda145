/*
 * Holds one tag sighting in an image, with optional pixel centre.
 */
package com.obvovan.fieldmonitor

data class AnchorDetection(
    val tagId: Int,
    val confidence: Double,
    val centerXPx: Double? = null,
    val centerYPx: Double? = null,
)
