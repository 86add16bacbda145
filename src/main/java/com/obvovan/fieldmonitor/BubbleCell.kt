package com.obvovan.fieldmonitor

/** One tile as drawn on the map. [medianUt] in microtesla. */
data class BubbleCell(
    val lat: Double,
    val lon: Double,
    val sizeM: Double,
    val medianUt: Double,
    val confidence: Double,
    val synced: Boolean,
    val status: String? = null,
    val live: Boolean = false,
    val nearby: Boolean = false,
)
