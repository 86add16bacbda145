/*
 * Carries diagnostics text that can only be built through create, which renders the entries and
 * redacts the result.
 */
package com.obvovan.fieldmonitor

internal class GuardedDiagnosticsPayload private constructor(
    private val redactedText: String,
) {
    fun text(): String = redactedText

    companion object {
        fun create(entries: List<DiagnosticsEntry>): GuardedDiagnosticsPayload =
            GuardedDiagnosticsPayload(DiagnosticsRedactor.redact(DiagnosticsCodec.render(entries)))
    }
}
