/*
 * Index load outcome: a ready snapshot, or unavailable with a reason code and optional cause.
 */
package com.obvovan.fieldmonitor

sealed class LocalCellIndexLoadState {
    data class Ready(val data: LocalCellIndexData) : LocalCellIndexLoadState()
    data class Unavailable(
        val reasonCode: String,
        val cause: Throwable? = null
    ) : LocalCellIndexLoadState()
}
