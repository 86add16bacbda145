package com.obvovan.fieldmonitor

/**
 * Since guardedSha is non-null, a missing digest always refuses marking.
 */
object PackageMarkerPolicy {
    /** Current bytes and the receipt digest must both be present and match the guarded digest. */
    fun canMarkSynced(currentFileSha: String?, guardedSha: String, receiptSha: String?): Boolean =
        currentFileSha != null && receiptSha != null && currentFileSha == guardedSha && receiptSha == guardedSha
}
