package com.obvovan.fieldmonitor

/** GPS fix candidate for zone activation. */
data class PrivacyZoneFixCandidate(
    val lat: Double,
    val lon: Double,
    val haccM: Double?,
    val fixElapsedRealtimeMs: Long,
)
