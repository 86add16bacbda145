package com.obvovan.fieldmonitor

/** Result of a completed request and any replacement that should start now. */
data class NearbyRequestCompletion(
    val deliver: Boolean,
    val next: NearbyRequestToken?
)
