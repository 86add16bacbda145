/*
 * Subsystems a diagnostics entry can belong to, each with its lowercase wire string.
 */
package com.obvovan.fieldmonitor

enum class DiagnosticsSubsystem(val wireValue: String) {
    RECORDING("recording"),
    GPS("gps"),
    ANCHORS("anchors"),
    SYNC("sync"),
    PRIVACY("privacy"),
    MERGE_CLIENT("merge-client"),
    MAP("map"),
    APP("app"),
}
