/*
 * Identifies a guard configuration as a string. A fixed value marks the unconfigured state, and
 * enforced epochs hash the zone policy, hold digest and ledger state, so changing any of them
 * gives a new epoch.
 */
package com.obvovan.fieldmonitor

data class GuardEpoch(val value: String) {
    companion object {
        val PREFEATURE = GuardEpoch("not_configured")

        fun enforced(zonePolicyEpoch: String, holdDigest: String, ledger: PrivacyHoldLedger): GuardEpoch {
            val material = listOf(
                zonePolicyEpoch,
                holdDigest,
                ledger.generation.toString(),
                ledger.scannerPolicyVersion.orEmpty(),
                ledger.scanStatus.wireValue,
            ).joinToString("\n").toByteArray(Charsets.UTF_8)
            return GuardEpoch(sha256(material))
        }
    }
}
