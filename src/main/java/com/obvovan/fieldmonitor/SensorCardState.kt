/*
 * Immutable display values for one sensor card, identified by an integer key.
 */
package com.obvovan.fieldmonitor

data class SensorCardState(
    val key: Int,
    val title: String,
    val detail: String,
    val value: String
)
