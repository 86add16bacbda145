/*
 * Maps a raw cell status string onto one of four known statuses and picks its drawing style; any
 * other value, including null, falls back to a dimmed "missing" style.
 */
package com.obvovan.fieldmonitor

object BubbleCellStatus {
    const val CANDIDATE = "candidate"
    const val CONFIRMED = "confirmed"
    const val CONFLICTED = "conflicted"
    const val VERIFIED_COMMON = "verified_common"

    private val ladderStatuses = setOf(VERIFIED_COMMON, CONFIRMED, CANDIDATE, CONFLICTED)

    /**
     * Matching is exact, so an unknown or differently cased value such as "Confirmed" becomes null
     * and is treated as if no status were set.
     */
    fun normalized(status: String?): String? =
        status?.takeIf { it in ladderStatuses }

    data class StatusStyle(
        val label: String,
        val dim: Boolean,
        val redDot: Boolean,
        val strongOutline: Boolean,
    )

    /**
     * Only confirmed gets a strong outline and only conflicted gets a red dot.
     */
    fun style(status: String?): StatusStyle = when (normalized(status)) {
        VERIFIED_COMMON -> StatusStyle(VERIFIED_COMMON, false, false, false)
        CONFIRMED -> StatusStyle(CONFIRMED, false, false, true)
        CANDIDATE -> StatusStyle(CANDIDATE, false, false, false)
        CONFLICTED -> StatusStyle(
            CONFLICTED,
            dim = false,
            redDot = true,
            strongOutline = false,
        )
        else -> StatusStyle("missing", dim = true, redDot = false, strongOutline = false)
    }
}
