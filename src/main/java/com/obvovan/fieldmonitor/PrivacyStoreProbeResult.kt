/*
 * Holds one probe outcome and renders it as a single status line, with failure details added only
 * when the probe did not pass.
 */
package com.obvovan.fieldmonitor

/** Outcome of one storage probe; the exception message is redacted when displayed. */
data class PrivacyStoreProbeResult(
    val target: PrivacyStoreProbeTarget,
    val passed: Boolean,
    val productionState: String,
    val stage: String? = null,
    val exceptionClass: String? = null,
    val exceptionMessage: String? = null,
) {
    fun displayLine(): String = buildString {
        append(if (passed) "PASS" else "FAIL")
        append(" - ${target.label}: $productionState")
        if (!passed) {
            append("; stage=${stage ?: "unknown"}")
            append("; exception=${exceptionClass ?: "unknown"}")
            // For a failure with no stage or class, the line reads FAIL - label: state;
            // stage=unknown; exception=unknown, and a blank message is left out rather than
            // redacted.
            exceptionMessage?.takeIf(String::isNotBlank)?.let {
                append(": ${DiagnosticsRedactor.redact(it)}")
            }
        }
    }
}
