/*
 * Summary values shown for a privacy package, with text fallbacks for absent data.
 */
package com.obvovan.fieldmonitor

data class PrivacyPackagePreview(
    val remainingCells: Int?,
    val verdict: String?,
    val privacyStatus: String,
    val heldCount: Int,
) {
    val remainingText: String
        get() = remainingCells?.toString() ?: "unknown"

    /**
     * Empty or whitespace-only verdicts also show as "unknown".
     */
    val verdictText: String
        get() = verdict?.takeIf { it.isNotBlank() } ?: "unknown"
}
