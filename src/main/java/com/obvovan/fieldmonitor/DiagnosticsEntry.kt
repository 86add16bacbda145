/*
 * One diagnostics record; DiagnosticsCodec maps each field to a snake_case JSON key, and
 * exceptionClass is the only nullable field.
 */
package com.obvovan.fieldmonitor

public data class DiagnosticsEntry(
    val id: String,
    val timestampMs: Long,
    val level: DiagnosticsLevel,
    val subsystem: DiagnosticsSubsystem,
    val message: String,
    val exceptionClass: String?,
    val stackTrace: List<String>,
    val appVersion: String,
    val buildFlavor: String,
    val apiLevel: Int,
    val supportedAbis: List<String>,
)
