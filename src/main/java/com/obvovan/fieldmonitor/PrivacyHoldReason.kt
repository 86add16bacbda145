/*
 * Reasons a package is held, each tied to a fixed lowercase wire string.
 */
package com.obvovan.fieldmonitor

enum class PrivacyHoldReason(val wireValue: String) {
    INTERSECTION("intersection"),
    MALFORMED("malformed"),
    UNKNOWN_SCHEMA("unknown_schema"),
    LOCAL_XY_UNVERIFIABLE("local_xy_unverifiable"),
    EXPLICIT_LOCAL_ONLY("explicit_local_only");

    companion object {
        /**
         * Matches the wire string exactly and is case-sensitive, so "Intersection" is rejected.
         * Any unrecognised value throws IllegalStateException rather than returning null.
         */
        fun fromWire(value: String): PrivacyHoldReason =
            entries.firstOrNull { it.wireValue == value }
                ?: throw IllegalStateException("unknown privacy hold reason")
    }
}
