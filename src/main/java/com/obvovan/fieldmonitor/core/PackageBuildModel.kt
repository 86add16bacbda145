/*
 * Holds every value that a package's JSON is built from. PrivacyPackagePlan.Ready carries it, and
 * PrivacyPackageCommitter hands it to MagpkgWriter.packageJson to produce the written text.
 */
package com.obvovan.fieldmonitor.core

import com.obvovan.fieldmonitor.AnchorObservation
import java.time.Instant

data class PackageBuildModel(
    val cells: List<AggregateCell>,
    val generatedAt: Instant,
    val noticeAcknowledged: Boolean,
    val noticePolicyVersion: String,
    val cellSizeDeg: Double,
    val cellSizeM: Double?,
    val localTestOnly: Boolean,
    val packageQuality: RecordingQuality.PackageQuality,
    val recordingHealth: RecordingHealth?,
    val movementSummary: MovementSummary?,
    val anchorObservations: List<AnchorObservation>,
)
