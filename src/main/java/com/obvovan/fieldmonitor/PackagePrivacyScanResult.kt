/*
 * A privacy scan yields either Safe or Unsafe with a hold reason.
 */
package com.obvovan.fieldmonitor

sealed class PackagePrivacyScanResult {
    object Safe : PackagePrivacyScanResult()
    data class Unsafe(val reason: PrivacyHoldReason) : PackagePrivacyScanResult()
}
