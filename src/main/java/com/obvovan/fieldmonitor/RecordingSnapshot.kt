/*
 * Holds one immutable picture of the monitor's state: whether monitoring and recording are on, the
 * phase and reject reason of a recording start attempt, the active session and its consent, any
 * recoverable session with its counts, sample and fix tallies, the latest location and
 * magnetometer readings, and ready-made display text and lists.
 */
package com.obvovan.fieldmonitor

/**
 * Every field has a default, so RecordingSnapshot() is an idle, not-recording state with zero
 * counts, empty lists, null readings and placeholder texts such as "waiting". As a data class it
 * gets copy() and equality that compare every field, lists included.
 */
data class RecordingSnapshot(
    val monitoring: Boolean = false,
    val recording: Boolean = false,
    val startAttemptId: String? = null,
    val startPhase: RecordingStartPhase = RecordingStartPhase.IDLE,
    val startRejectReason: RecordingStartRejectReason? = null,
    val elapsedS: Long = 0,
    val activeSessionId: String? = null,
    val activeConsentAcknowledged: Boolean = false,
    val activeConsentPolicyVersion: String? = null,
    val recoveryAvailable: Boolean = false,
    val recoverySessionId: String? = null,
    val recoveryMagSamples: Int = 0,
    val recoveryLocationFixes: Int = 0,
    val recoveryUnreadableReason: String? = null,
    val checkpointStorageWarning: String? = null,
    val magSamples: Int = 0,
    val locationFixes: Int = 0,
    val goodRecentFixes: Int = 0,
    val goodTotalFixes: Int = 0,
    val usableTotalFixes: Int = 0,
    val estimatedCells: Int = 0,
    val totalBubbleCells: Int = 0,
    val gpsReady: Boolean = false,
    val buildReady: Boolean = false,
    val lastHaccM: Double? = null,
    val lastLat: Double? = null,
    val lastLon: Double? = null,
    val lastSpeedMps: Double? = null,
    val lastLocationElapsedMs: Long? = null,
    val activeGridVehicle: Boolean = false,
    val activeGridLabel: String = "walk 8 m",
    val gapCount: Int = 0,
    val longestGapS: Double = 0.0,
    val latestMagMagnitudeUt: Double? = null,
    val latestMagReadingElapsedMs: Long? = null,
    val magnitudeSparkline: String = "",
    val magnitudeHistoryUt: List<Double> = emptyList(),
    val recordStatus: String = "No package yet.",
    val lastPackagePath: String? = null,
    val lastBuildSummary: BuildSummary? = null,
    val sensorCards: List<SensorCardState> = emptyList(),
    val batteryText: String = "waiting",
    val sessionCells: List<SessionCell> = emptyList(),
    val anchorStatus: String = "anchors: none",
)
