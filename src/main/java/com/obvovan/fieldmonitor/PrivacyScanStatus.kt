/*
 * Privacy scan stages and the strings they take on the wire.
 */
package com.obvovan.fieldmonitor

enum class PrivacyScanStatus(
    val wireValue: String,
) {
    REQUIRED("required"),
    SCANNING("scanning"),
    READY("ready");

    companion object {
        /**
         * Requires an exact, case-sensitive match; unknown text throws IllegalStateException.
         */
        fun fromWire(value: String): PrivacyScanStatus =
            entries.firstOrNull { it.wireValue == value }
                ?: error("unknown privacy scan status")
    }
}
