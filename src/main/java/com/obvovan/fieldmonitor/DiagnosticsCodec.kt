/*
 * Turns diagnostics entries into versioned UTF-8 JSON bytes, parses those bytes back into entries,
 * and renders entries as readable text. encode wraps the entryJson objects under a version field.
 * decode checks that version and rebuilds each entry from the same snake_case keys. Message and
 * stack trace text pass through DiagnosticsRedactor.redact both when written and when read, and
 * render runs it over each finished text block.
 */
package com.obvovan.fieldmonitor

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

object DiagnosticsCodec {
    /**
     * encode writes this value, and decode's require throws IllegalArgumentException for any
     * other.
     */
    private const val VERSION = 1

    fun encode(entries: List<DiagnosticsEntry>): ByteArray =
        JSONObject()
            .put("version", VERSION)
            .put("entries", JSONArray(entries.map(::entryJson)))
            .toString()
            .toByteArray(Charsets.UTF_8)

    fun decode(bytes: ByteArray): List<DiagnosticsEntry> {
        val root = JSONObject(String(bytes, Charsets.UTF_8))
        require(root.getInt("version") == VERSION)

        val entries = root.getJSONArray("entries")
        // Any missing key or wrong type throws JSONException from the org.json getters, so one bad
        // entry fails the whole decode.
        return List(entries.length()) { index ->
            val entry = entries.getJSONObject(index)
            // level matches the enum name, and valueOf throws on unknown text; subsystem is
            // matched by wireValue, and first throws NoSuchElementException if nothing matches.
            DiagnosticsEntry(
                id = entry.getString("id"),
                timestampMs = entry.getLong("timestamp_ms"),
                level = DiagnosticsLevel.valueOf(entry.getString("level")),
                subsystem = DiagnosticsSubsystem.entries.first { subsystem ->
                    subsystem.wireValue == entry.getString("subsystem")
                },
                message = DiagnosticsRedactor.redact(entry.getString("message")),
                exceptionClass = entry.takeUnless { item -> item.isNull("exception_class") }
                    ?.getString("exception_class")
                    ?.let(DiagnosticsRedactor::redact),
                stackTrace = entry.getJSONArray("stack_trace").strings()
                    .map(DiagnosticsRedactor::redact),
                appVersion = entry.getString("app_version"),
                buildFlavor = entry.getString("build_flavor"),
                apiLevel = entry.getInt("api_level"),
                supportedAbis = entry.getJSONArray("supported_abis").strings()
            )
        }
    }

    /**
     * Each block has a header, an app line, the message, and optional exception and stack lines;
     * blocks are separated by a blank line, and an empty list gives "". For example, timestampMs 0
     * prints as 1970-01-01T00:00:00Z.
     */
    fun render(entries: List<DiagnosticsEntry>): String = entries.joinToString("\n\n") { entry ->
        buildString {
            appendLine("${Instant.ofEpochMilli(entry.timestampMs)} ${entry.level} ${entry.subsystem.wireValue}")
            appendLine(
                "app=${entry.appVersion}/${entry.buildFlavor} api=${entry.apiLevel} " +
                    "abi=${entry.supportedAbis.joinToString(",")}",
            )
            append(entry.message)
            entry.exceptionClass?.let { append("\nexception=").append(it) }
            if (entry.stackTrace.isNotEmpty()) {
                append('\n').append(entry.stackTrace.joinToString("\n"))
            }
        }.let(DiagnosticsRedactor::redact)
    }

    /**
     * These keys must match the ones decode reads.
     */
    private fun entryJson(entry: DiagnosticsEntry): JSONObject =
        JSONObject()
            .put("id", entry.id)
            .put("timestamp_ms", entry.timestampMs)
            .put("level", entry.level.name)
            .put("subsystem", entry.subsystem.wireValue)
            .put("message", DiagnosticsRedactor.redact(entry.message))
            .put("exception_class", entry.exceptionClass ?: JSONObject.NULL)
            .put("stack_trace", JSONArray(entry.stackTrace.map(DiagnosticsRedactor::redact)))
            .put("app_version", entry.appVersion)
            .put("build_flavor", entry.buildFlavor)
            .put("api_level", entry.apiLevel)
            .put("supported_abis", JSONArray(entry.supportedAbis))

    /**
     * getString throws JSONException if an element is not a string.
     */
    private fun JSONArray.strings(): List<String> = List(length()) { index -> getString(index) }
}
