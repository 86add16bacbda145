/*
 * Bundles nullable baseline and delta values with four string labels.
 */
package com.obvovan.fieldmonitor.core

data class AuraReading(
    val baselineUt: Double?,
    val deltaUt: Double?,
    val stability: String,
    val baselineState: String,
    val magneticClass: String,
    val auraClass: String
)
