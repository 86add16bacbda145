/*
 * Outcomes of loading a stored ledger: nothing stored, a ledger with its digest, or a failure.
 */
package com.obvovan.fieldmonitor

sealed class PrivacyHoldLoadState {
    object Missing : PrivacyHoldLoadState()
    data class Ready(val ledger: PrivacyHoldLedger, val digest: String) : PrivacyHoldLoadState()
    data class Unavailable(val reasonCode: String, val cause: Throwable? = null) :
        PrivacyHoldLoadState()
}
