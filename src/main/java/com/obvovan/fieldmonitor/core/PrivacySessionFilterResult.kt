/*
 * Result of filtering a recorded session: the kept data, a whole-session drop because a strict
 * zone was touched, or a failure reason code.
 */
package com.obvovan.fieldmonitor.core

sealed class PrivacySessionFilterResult {
    data class Ready(val session: FilteredSession) : PrivacySessionFilterResult()

    data class StrictDrop(
        val reasonCode: String = "privacy_zone_strict_touch",
    ) : PrivacySessionFilterResult()

    data class Unavailable(
        val reasonCode: String,
    ) : PrivacySessionFilterResult()
}
