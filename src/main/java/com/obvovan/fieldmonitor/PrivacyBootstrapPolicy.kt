/*
 * Picks the startup mode from the stored states of zones and holds plus their activation evidence.
 */
package com.obvovan.fieldmonitor

internal object PrivacyBootstrapPolicy {
    fun decide(
        zoneState: PrivacyStoredState,
        zoneActivationEvidence: Boolean,
        holdState: PrivacyStoredState,
        holdActivationEvidence: Boolean,
    ): PrivacyBootstrapKind =
        when {
            // An unavailable store on either side overrides every other case.
            zoneState == PrivacyStoredState.UNAVAILABLE ||
                holdState == PrivacyStoredState.UNAVAILABLE -> PrivacyBootstrapKind.UNAVAILABLE
            // Missing zones give PREFEATURE only when holds are also missing and neither side has
            // activation evidence; any other combination gives UNAVAILABLE.
            zoneState == PrivacyStoredState.MISSING -> {
                if (
                    zoneActivationEvidence ||
                    holdState != PrivacyStoredState.MISSING ||
                    holdActivationEvidence
                ) {
                    PrivacyBootstrapKind.UNAVAILABLE
                } else {
                    PrivacyBootstrapKind.PREFEATURE
                }
            }
            // Zones present but holds missing gives MIGRATE_PZ1; both present gives ENFORCED.
            holdState == PrivacyStoredState.MISSING -> PrivacyBootstrapKind.MIGRATE_PZ1
            else -> PrivacyBootstrapKind.ENFORCED
        }
}
