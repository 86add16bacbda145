package com.obvovan.fieldmonitor

/** Zone activation requires a fresh, accurate GPS fix. */
const val PRIVACY_ZONE_FIX_MAX_AGE_MS = 10_000L
/**
 * The message strings in evaluateFix hard-code 10 s and 20 m, so change them with these limits.
 */
const val PRIVACY_ZONE_FIX_MAX_HACC_M = 20.0

/** Lab-nearby indicator text. */
const val PRIVACY_NEARBY_BLOCKED_MESSAGE = "Lab nearby blocked here"
