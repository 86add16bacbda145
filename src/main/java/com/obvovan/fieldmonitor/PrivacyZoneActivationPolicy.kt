/*
 * Decision rules for privacy zones that keep no state. They check a GPS fix before a zone is
 * created, decide when a switch to Balanced mode needs confirmation, clean up pre-export preview
 * counts, and map a position decision to the nearby indicator text. The fix checks run in a fixed
 * order: a null fix first, then malformed values, then staleness and accuracy. Each failure gives
 * its own reason code and message.
 */
package com.obvovan.fieldmonitor

import com.obvovan.fieldmonitor.core.PRIVACY_ZONE_BUFFER_M
import com.obvovan.fieldmonitor.core.PrivacyPositionDecision
import com.obvovan.fieldmonitor.core.PrivacyZoneLoadState
import com.obvovan.fieldmonitor.core.PrivacyZoneMode
import com.obvovan.fieldmonitor.core.PrivacyZonePolicy

/** Pure eligibility rules for zone activation and pre-export preview. */
object PrivacyZoneActivationPolicy {
    /**
     * Returns Ready only when the fix passes every check. The age is the caller's now minus the
     * fix timestamp, so both values must come from the same elapsed-realtime clock.
     */
    fun evaluateFix(candidate: PrivacyZoneFixCandidate?, nowElapsedRealtimeMs: Long): PrivacyZoneFixDecision {
        if (candidate == null) {
            return PrivacyZoneFixDecision.Rejected(
                reasonCode = "privacy_zone_fix_missing",
                message = "Zone not created: no current GPS fix.",
            )
        }
        val lat = candidate.lat
        val lon = candidate.lon
        val hacc = candidate.haccM
        // A non-finite or out-of-range coordinate, a missing or negative accuracy, or a fix
        // timestamp later than now counts as invalid rather than stale, so the age computed below
        // is never negative.
        if (!lat.isFinite() || lat !in -90.0..90.0 || !lon.isFinite() || lon !in -180.0..180.0 ||
            hacc == null || !hacc.isFinite() || hacc < 0.0 ||
            candidate.fixElapsedRealtimeMs < 0L || nowElapsedRealtimeMs < candidate.fixElapsedRealtimeMs
        ) {
            return PrivacyZoneFixDecision.Rejected(
                reasonCode = "privacy_zone_fix_invalid",
                message = "Zone not created: current GPS fix is invalid.",
            )
        }
        val ageMs = nowElapsedRealtimeMs - candidate.fixElapsedRealtimeMs
        // Both limits reject only when exceeded, so a fix exactly 10 000 ms old with 20.0 m
        // accuracy is accepted. For example, a fix taken at 1 000 and checked at 12 500 has an age
        // of 11 500, which is stale.
        val stale = ageMs > PRIVACY_ZONE_FIX_MAX_AGE_MS
        val inaccurate = hacc > PRIVACY_ZONE_FIX_MAX_HACC_M
        // The combined case is tested first so that a fix failing both limits reports both, not
        // just staleness.
        if (stale && inaccurate) {
            return PrivacyZoneFixDecision.Rejected(
                reasonCode = "privacy_zone_fix_stale_and_inaccurate",
                message = "Zone not created: GPS fix is older than 10 s and accuracy is worse than 20 m.",
            )
        }
        if (stale) {
            return PrivacyZoneFixDecision.Rejected(
                reasonCode = "privacy_zone_fix_stale",
                message = "Zone not created: GPS fix is older than 10 s.",
            )
        }
        if (inaccurate) {
            return PrivacyZoneFixDecision.Rejected(
                reasonCode = "privacy_zone_fix_inaccurate",
                message = "Zone not created: GPS accuracy must be 20 m or better.",
            )
        }
        return PrivacyZoneFixDecision.Ready(lat = lat, lon = lon, haccM = hacc, ageMs = ageMs)
    }

    // Switching into Balanced mode requires explicit confirmation.
    fun requiresBalancedConfirmation(previous: PrivacyZoneMode?, requested: PrivacyZoneMode): Boolean =
        requested == PrivacyZoneMode.BALANCED && previous != PrivacyZoneMode.BALANCED

    /**
     * A negative remaining-cell count becomes null and a negative held count becomes zero. The
     * verdict and status pass through unchanged.
     */
    fun preview(
        remainingCells: Int?,
        verdict: String?,
        privacyStatus: String,
        heldCount: Int,
    ): PrivacyPackagePreview = PrivacyPackagePreview(
        remainingCells = remainingCells?.takeIf { it >= 0 },
        verdict = verdict,
        privacyStatus = privacyStatus,
        heldCount = heldCount.coerceAtLeast(0),
    )

    /**
     * Only a BLOCK decision yields the message. ALLOW and UNAVAILABLE both return null, so no
     * indicator is shown in either case.
     */
    fun nearbyIndicator(state: PrivacyZoneLoadState, lat: Double?, lon: Double?, haccM: Double?): String? =
        when (PrivacyZonePolicy.positionDecision(state, lat, lon, haccM)) {
            PrivacyPositionDecision.BLOCK -> PRIVACY_NEARBY_BLOCKED_MESSAGE
            PrivacyPositionDecision.ALLOW, PrivacyPositionDecision.UNAVAILABLE -> null
        }

    // Adds the fixed 50 m protection margin to the user-chosen radius.
    fun effectiveProtectedRadiusM(userRadiusM: Int): Int = userRadiusM + PRIVACY_ZONE_BUFFER_M.toInt()
}
