/*
 * Defines the scanner version tag, the accepted schema versions "1.0" through "1.8", and SHA-256
 * hashing rendered as two lowercase hex digits per byte.
 */
package com.obvovan.fieldmonitor

import java.security.MessageDigest

const val PRIVACY_SCANNER_VERSION = "privacy_retro_scan_schema_1_0_1_8_v1"
val SUPPORTED_MAGPKG_SCHEMA_VERSIONS: Set<String> = buildSet {
    add("1.0")
    (1..8).forEach { add("1.$it") }
}

fun sha256(bytes: ByteArray): String = toHex(MessageDigest.getInstance("SHA-256").digest(bytes))

internal fun toHex(bytes: ByteArray): String =
    bytes.joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }
