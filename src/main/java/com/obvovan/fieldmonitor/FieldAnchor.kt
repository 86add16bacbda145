/*
 * A tagged field anchor with an optional position, accuracy and creation month.
 */
package com.obvovan.fieldmonitor

data class FieldAnchor(
    val anchorId: String,
    val tagId: Int,
    val label: String,
    val coordinateMode: String,
    val lat: Double?,
    val lon: Double?,
    val haccM: Double?,
    val createdMonth: String,
)
