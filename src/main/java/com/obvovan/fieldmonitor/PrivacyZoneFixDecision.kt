/*
 * Result of checking one location fix: Ready holds position, accuracy in metres and age, and
 * Rejected holds a reason code and message.
 */
package com.obvovan.fieldmonitor

sealed class PrivacyZoneFixDecision {
    data class Ready(
        val lat: Double,
        val lon: Double,
        val haccM: Double,
        val ageMs: Long,
    ) : PrivacyZoneFixDecision()

    data class Rejected(
        val reasonCode: String,
        val message: String,
    ) : PrivacyZoneFixDecision()
}
