/*
 * A package is either syncable, held by digest with a reason, or blocked because the guard is
 * unavailable.
 */
package com.obvovan.fieldmonitor

sealed class PackagePrivacyDecision {
    data class Syncable(val guardedPackage: GuardedPackage) : PackagePrivacyDecision()
    data class Held(val sha256: String, val reason: PrivacyHoldReason) : PackagePrivacyDecision()
    data class GuardUnavailable(val reasonCode: String) : PackagePrivacyDecision()
}
