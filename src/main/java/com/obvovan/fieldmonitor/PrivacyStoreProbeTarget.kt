/*
 * Pairs each probeable privacy store with a display label and a function that reads that store's
 * production health from a Context.
 */
package com.obvovan.fieldmonitor

import android.content.Context

/** Probeable privacy-bearing stores. */
enum class PrivacyStoreProbeTarget(
    val label: String,
    val productionHealth: (Context) -> PrivacyStorageProductionHealth,
) {
    DIAGNOSTICS("diagnostics", DiagnosticsStore::health),
    CHECKPOINT("checkpoint", RecordingCheckpointStore::health),
    PRIVACY_ZONES("privacy zones", PrivacyZoneStore::health),
    PRIVACY_HOLDS("privacy holds", PrivacyHoldStore::health),
}
