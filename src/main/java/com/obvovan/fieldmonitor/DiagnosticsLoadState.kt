/*
 * Result of loading diagnostics: nothing stored, decoded entries, or a failure with a reason code
 * and optional cause.
 */
package com.obvovan.fieldmonitor

public sealed class DiagnosticsLoadState {
    public object Missing : DiagnosticsLoadState()
    public data class Ready(val entries: List<DiagnosticsEntry>) : DiagnosticsLoadState()
    public data class Unavailable(
        val reasonCode: String,
        val cause: Throwable? = null,
    ) : DiagnosticsLoadState()
}
