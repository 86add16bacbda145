/*
 * Bundles a privacy zone load state with counts of packages scanned and held.
 */
package com.obvovan.fieldmonitor

import com.obvovan.fieldmonitor.core.PrivacyZoneLoadState

data class PrivacyZoneUpdateReport(
    val state: PrivacyZoneLoadState,
    val scannedPackageCount: Int,
    val heldPackageCount: Int,
)
