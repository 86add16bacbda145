/*
 * Load state of the privacy zones, each carrying a policyEpoch: none configured, a loaded zone
 * list, or unavailable with a reason code and an optional cause.
 */
package com.obvovan.fieldmonitor.core

sealed class PrivacyZoneLoadState(open val policyEpoch: String) {
    object NotConfigured : PrivacyZoneLoadState(policyEpoch = "not_configured")

    data class Ready(
        val zones: List<PrivacyZone>,
        override val policyEpoch: String,
    ) : PrivacyZoneLoadState(policyEpoch)

    data class Unavailable(
        val reasonCode: String,
        override val policyEpoch: String = "unavailable",
        val cause: Throwable? = null,
    ) : PrivacyZoneLoadState(policyEpoch)
}
