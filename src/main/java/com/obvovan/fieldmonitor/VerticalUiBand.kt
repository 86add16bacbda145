/*
 * Pairs top and bottom integers; nothing here checks their order.
 */
package com.obvovan.fieldmonitor

data class VerticalUiBand(
    val top: Int,
    val bottom: Int
)
