/*
 * Converts a PrivacyHoldLedger to and from version-1 UTF-8 JSON. Encoding writes null epochs as
 * JSON null and emits hold rows sorted by package digest. Decoding reverses this, so encoding a
 * ledger, decoding it and encoding it again yields the same bytes.
 */
package com.obvovan.fieldmonitor

import org.json.JSONArray
import org.json.JSONObject

object PrivacyHoldCodec {
    fun encode(ledger: PrivacyHoldLedger): ByteArray =
        JSONObject()
            .put("version", 1)
            .put("scanned_policy_epoch", ledger.scannedPolicyEpoch ?: JSONObject.NULL)
            .put("scanner_policy_version", ledger.scannerPolicyVersion ?: JSONObject.NULL)
            .put("scan_status", ledger.scanStatus.wireValue)
            .put("generation", ledger.generation)
            .put("holds", JSONArray().apply {
                // Rows are written in package digest order so the encoding is deterministic.
                ledger.holds.toSortedMap().forEach { (packageDigest, reason) ->
                    put(JSONObject()
                        .put("package_sha256", packageDigest)
                        .put("reason", reason.wireValue))
                }
            })
            .toString()
            .toByteArray(Charsets.UTF_8)

    /**
     * Rejects any version other than 1; missing required keys throw from the JSON getters.
     */
    fun decode(bytes: ByteArray): PrivacyHoldLedger {
        val json = JSONObject(String(bytes, Charsets.UTF_8))
        require(json.getInt("version") == 1)
        val rows = json.getJSONArray("holds")
        // A sorted map keeps holds in digest order, matching the order used by encode.
        val holds = sortedMapOf<String, PrivacyHoldReason>()
        for (index in 0 until rows.length()) {
            val row = rows.getJSONObject(index)
            // The previous value returned by put must be null, so two rows that share a
            // package_sha256 fail this require instead of the later row silently replacing the
            // earlier one.
            require(holds.put(row.getString("package_sha256"), PrivacyHoldReason.fromWire(row.getString("reason"))) == null)
        }
        return PrivacyHoldLedger(
            json.nullableString("scanned_policy_epoch"),
            json.nullableString("scanner_policy_version"),
            PrivacyScanStatus.fromWire(json.getString("scan_status")),
            json.getLong("generation"),
            holds,
        )
    }

    /**
     * isNull is true both for an explicit JSON null and for an absent key, so either case decodes
     * to null.
     */
    private fun JSONObject.nullableString(key: String): String? = if (isNull(key)) null else getString(key)
}
