/*
 * Describes the privacy guard's state: ready with its zones and hold data, unavailable with a
 * reason code, or prefeature with no data.
 */
package com.obvovan.fieldmonitor

import com.obvovan.fieldmonitor.core.PrivacyZone

sealed class PrivacyGuardReadiness {
    data class Ready(
        val zones: List<PrivacyZone>,
        val zonePolicyEpoch: String,
        val ledger: PrivacyHoldLedger,
        val holdDigest: String,
    ) : PrivacyGuardReadiness() {
        /**
         * Computed once at construction; because it is declared in the body, it is left out of the
         * generated equals, hashCode and copy.
         */
        val guardEpoch: GuardEpoch = GuardEpoch.enforced(zonePolicyEpoch, holdDigest, ledger)
    }
    data class Unavailable(val reasonCode: String) : PrivacyGuardReadiness()
    object Prefeature : PrivacyGuardReadiness()
}
