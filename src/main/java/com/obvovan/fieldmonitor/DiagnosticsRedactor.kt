/*
 * Scrubs free text before it goes into diagnostics. The text is cut to MAX_TEXT_CHARS,
 * caller-supplied secrets are replaced first, then a fixed sequence of regex rules masks
 * coordinates, credentials, labels, identifiers, package files and hashes. Order matters because
 * each rule sees the output of the one before.
 */
package com.obvovan.fieldmonitor

import java.util.Locale

object DiagnosticsRedactor {
    /**
     * Keeps the key, so "lat=52.1" becomes "lat=[redacted]", and whole numbers are caught as well.
     */
    private val keyedCoordinate = Regex("""(?i)([\"']?(?:lat|latitude|lon|longitude)[\"']?\s*[:=]\s*)-?\d{1,3}(?:\.\d+)?""")
    /**
     * Runs before preciseDecimal, so a pair such as "12.34567, 98.76543" becomes one marker rather
     * than two.
     */
    private val coordinatePair = Regex("""(?<![\d.])-?\d{1,2}\.\d{4,}\s*[,/]\s*-?\d{1,3}\.\d{4,}""")
    /**
     * The lookarounds stop it from matching a slice of a longer number.
     */
    private val preciseDecimal = Regex("""(?<![\d.])-?\d{1,3}\.\d{4,}(?![\d.])""")
    /**
     * Group 1 keeps the key, separator and any scheme word, so "token=abc123" becomes
     * "token=[redacted]" and "Authorization: Bearer abc123" becomes "Authorization: Bearer [redacted]".
     */
    private val token = Regex("""(?i)((?:x-lab-token|lab[_ -]?token|authorization|bearer|token)\s*[:=]\s*(?:(?:bearer|basic|digest)\s+)?)[^\s,;]+""")
    private val zoneLabel = Regex("""(?i)((?:zone[_ -]?label|label)\s*[:=]\s*)(?:\"[^\"]*\"|'[^']*'|[^\s,;]+)""")
    private val evidenceIdentity = Regex("""(?i)((?:device_instance_token|evidence_source|evidence_identifier)\s*[:=]\s*)[0-9a-f-]+""")
    private val cellId = Regex("""\bfl_-?\d+_-?\d+\b""")
    private val packagePath = Regex("""(?i)(?:[A-Z]:\\|/)[^\s,;]*\.magpkg""")
    private val packageName = Regex("""(?i)\b[^\s/\\,;]+\.magpkg\b""")
    private val uuid = Regex("""(?i)\b[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}\b""")
    /**
     * A 64-character hash is not matched here, because \b needs a boundary right after 32
     * characters.
     */
    private val token128 = Regex("""(?i)\b[0-9a-f]{32}\b""")
    /**
     * Keeps the key plus the first 8 characters, lowercased, followed by "..."; 64-character
     * hashes fail the trailing \b and are left to sha256.
     */
    private val keyedSha = Regex("""(?i)((?:sha|sha256)\s*[:=]\s*)([0-9a-f]{9,63})\b""")
    private val sha256 = Regex("""(?i)\b[0-9a-f]{64}\b""")

    fun redact(value: String?, sensitiveValues: Collection<String> = emptyList()): String {
        // A null value yields an empty string.
        var result = (value ?: "").take(DiagnosticsLog.MAX_TEXT_CHARS)
        // Longest first, so a secret that contains a shorter one is replaced whole; values under 3
        // characters are ignored.
        sensitiveValues.filter { it.length >= 3 }.sortedByDescending(String::length).forEach { secret ->
            result = result.replace(secret, "[redacted]")
        }
        result = keyedCoordinate.replace(result, "$1[redacted]")
        result = coordinatePair.replace(result, "[coordinates-redacted]")
        result = preciseDecimal.replace(result, "[precise-number-redacted]")
        result = token.replace(result, "$1[redacted]")
        result = zoneLabel.replace(result, "$1[redacted]")
        result = evidenceIdentity.replace(result, "$1[redacted]")
        result = cellId.replace(result, "[cell-id-redacted]")
        result = packagePath.replace(result, "[package-path-redacted]")
        result = packageName.replace(result, "[package-name-redacted]")
        result = uuid.replace(result, "[identifier-redacted]")
        result = token128.replace(result, "[identifier-redacted]")
        result = keyedSha.replace(result) { match ->
            "${match.groupValues[1]}${match.groupValues[2].take(8).lowercase(Locale.US)}..."
        }
        result = sha256.replace(result) { match -> "${match.value.take(8).lowercase(Locale.US)}..." }
        return result
    }
}
