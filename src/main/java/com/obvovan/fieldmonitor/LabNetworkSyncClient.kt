/*
 * Uploads a guarded package to a lab endpoint as a multipart POST and turns the HTTP status and
 * reply body into a SyncVerdict. upload checks that endpoint and token are set, has
 * buildUploadRequest wrap the payload in boundary lines with a token header, sends it over
 * HttpURLConnection, then passes the status and body to responseMessage. For 2xx replies,
 * responseMessage reads the accepted flag, a validated sha256, per-status cell counts and a marker
 * JSON built from the merge receipt. For other codes it reports reason codes. Exceptions during
 * building or sending become a non-accepted verdict whose message names only the exception class.
 */
package com.obvovan.fieldmonitor

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object LabNetworkSyncClient {
    /**
     * Matches exactly 64 lowercase hex characters, so an uppercase or prefixed digest leaves the
     * verdict's sha256 null.
     */
    private val SHA256 = Regex("^[0-9a-f]{64}$")
    const val CONNECT_TIMEOUT_MS = 15_000
    const val READ_TIMEOUT_MS = 120_000

    @JvmStatic
    internal fun upload(
        endpoint: String,
        token: String,
        guardedPackage: GuardedPackage,
    ): SyncVerdict {
        if (endpoint.isBlank()) return SyncVerdict(false, "ERR: endpoint not configured")
        if (token.isBlank()) return SyncVerdict(false, "ERR: token not configured")

        val request = try {
            // The token is normalized here and again inside buildUploadRequest; filtering twice
            // gives the same header value.
            buildUploadRequest(endpoint, normalizedToken(token), guardedPackage.filename, guardedPackage.payloadCopy())
        } catch (e: Exception) {
            DiagnosticsLog.error(DiagnosticsSubsystem.SYNC, "upload request build failed", e, listOf(token))
            return SyncVerdict(
                false,
                "ERR: ${e::class.java.simpleName}: request build failed",
            )
        }
        var connection: HttpURLConnection? = null
        return try {
            connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                doOutput = true
                request.headers.forEach { (name, value) ->
                    setRequestProperty(name, value)
                }
                // The filename travels both in this header and in the multipart
                // Content-Disposition line.
                setRequestProperty("X-FieldMonitor-Package", guardedPackage.filename)
            }
            connection.outputStream.use { it.write(request.body) }
            val status = connection.responseCode
            // Error statuses are read from errorStream, which may be null; the body is then empty
            // and responseMessage gives a status-only "ERR: HTTP code".
            val body = if (status in 200..299) {
                connection.inputStream.bufferedReader().use { it.readText() }
            } else {
                connection.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
            }
            responseMessage(status, body).also { verdict ->
                if (verdict.accepted) {
                    DiagnosticsLog.info(DiagnosticsSubsystem.SYNC, "upload accepted http_status=$status")
                } else {
                    DiagnosticsLog.warn(
                        DiagnosticsSubsystem.SYNC,
                        "upload rejected http_status=$status reason=${verdict.message}",
                    )
                }
            }
        } catch (e: Exception) {
            DiagnosticsLog.error(DiagnosticsSubsystem.SYNC, "upload failed", e, listOf(token))
            SyncVerdict(false, "ERR: ${e::class.java.simpleName}: sync failed")
        } finally {
            // Runs on success and on failure; connection stays null if the URL or openConnection
            // threw, so nothing is disconnected.
            connection?.disconnect()
        }
    }

    fun buildUploadRequest(
        endpoint: String,
        token: String,
        filename: String,
        payload: ByteArray,
        boundary: String = "FieldMonitorBoundary",
    ): UploadRequest {
        // The body is this prefix, the raw payload, then the closing boundary ending in "--";
        // Kotlin's toByteArray encodes as UTF-8.
        val prefix = "--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"$filename\"\r\nContent-Type: application/octet-stream\r\n\r\n".toByteArray()
        val suffix = "\r\n--$boundary--\r\n".toByteArray()
        return UploadRequest(
            endpoint = endpoint,
            headers = mapOf(
                "X-Lab-Token" to normalizedToken(token),
                "Content-Type" to "multipart/form-data; boundary=$boundary",
            ),
            body = prefix + payload + suffix,
        )
    }

    internal fun responseMessage(code: Int, responseText: String): SyncVerdict {
        // A blank body is judged by status alone, e.g. 204 gives accepted "OK: HTTP 204" and 503
        // gives "ERR: HTTP 503".
        if (responseText.isBlank()) {
            return if (code in 200..299) SyncVerdict(true, "OK: HTTP $code") else SyncVerdict(false, "ERR: HTTP $code")
        }
        return try {
            val json = JSONObject(responseText)
            if (code in 200..299) {
                // Acceptance comes from the JSON rather than the status: a 200 whose body lacks
                // "accepted" yields accepted=false.
                val accepted = json.optBoolean("accepted")
                val sha = json.optString("sha256").takeIf { it.matches(SHA256) }
                val receiptCounts = json.optJSONObject("merge_receipt")?.let(::receiptStatusCounts).orEmpty()
                SyncVerdict(
                    accepted = accepted,
                    message = "OK: accepted=$accepted sha256=${json.optString("sha256")}${receiptSummary(json)}",
                    markerJson = markerJson(json),
                    sha256 = sha,
                    confirmedCount = receiptCounts.getOrDefault("confirmed", 0),
                    hasCellStatuses = receiptCounts.isNotEmpty(),
                )
            } else {
                // reason_codes is looked up under "detail" first, then at the top level; if
                // neither exists the text is "unknown".
                val reasons = json.optJSONObject("detail")?.optJSONArray("reason_codes")
                    ?: json.optJSONArray("reason_codes")
                val reasonText = reasons?.toString() ?: "unknown"
                SyncVerdict(false, "ERR: HTTP $code reasons=$reasonText")
            }
        } catch (e: Exception) {
            // A body that is not a JSON object falls back to the same status-only verdict as a
            // blank body.
            if (code in 200..299) SyncVerdict(true, "OK: HTTP $code") else SyncVerdict(false, "ERR: HTTP $code")
        }
    }

    private fun receiptSummary(json: JSONObject): String {
        val receipt = json.optJSONObject("merge_receipt") ?: return ""
        val parts = mutableListOf<String>()
        if (receipt.has("merged_cell_count")) {
            parts.add("merged=${receipt.optInt("merged_cell_count")}")
        }
        receipt.optString("stratum").takeIf { it.isNotBlank() }?.let {
            parts.add("stratum=$it")
        }
        if (receipt.has("public_layer_cell_count") && !receipt.isNull("public_layer_cell_count")) {
            parts.add("public=${receipt.optInt("public_layer_cell_count")}")
        }
        val cells = receipt.optJSONArray("cells")
        if (cells != null && cells.length() > 0) {
            val counts = linkedMapOf<String, Int>()
            for (index in 0 until cells.length()) {
                // Cells without a status count as "unknown" here, while receiptStatusCounts skips
                // them: cells [{"status":"confirmed"},{}] give "confirmed=1,unknown=1" here but
                // {confirmed=1} there.
                val status = cells.optJSONObject(index)?.optString("status")?.takeIf { it.isNotBlank() } ?: "unknown"
                counts[status] = counts.getOrDefault(status, 0) + 1
            }
            parts.add(counts.entries.joinToString(",") { "${it.key}=${it.value}" })
        }
        // For example merged 3, stratum A and two confirmed cells give "; receipt: merged=3;
        // stratum=A; confirmed=2".
        return if (parts.isEmpty()) "" else "; receipt: ${parts.joinToString("; ")}"
    }

    /**
     * Feeds confirmedCount and hasCellStatuses, so hasCellStatuses is true only when at least one
     * cell has a non-blank status.
     */
    private fun receiptStatusCounts(receipt: JSONObject): Map<String, Int> {
        val cells = receipt.optJSONArray("cells") ?: return emptyMap()
        val counts = linkedMapOf<String, Int>()
        for (index in 0 until cells.length()) {
            val status = cells.optJSONObject(index)?.optString("status")?.takeIf { it.isNotBlank() }
                ?: continue
            counts[status] = counts.getOrDefault(status, 0) + 1
        }
        return counts
    }

    /**
     * Returns null without a merge_receipt object; otherwise compact JSON of accepted, sha256 and
     * the receipt.
     */
    private fun markerJson(json: JSONObject): String? {
        val receipt = json.optJSONObject("merge_receipt") ?: return null
        return JSONObject()
            .put("accepted", json.optBoolean("accepted"))
            .put("sha256", json.optString("sha256"))
            .put("merge_receipt", receipt)
            .toString()
    }

    data class UploadRequest(
        val endpoint: String,
        val headers: Map<String, String>,
        val body: ByteArray,
    )

    internal data class SyncVerdict(
        val accepted: Boolean,
        val message: String,
        val markerJson: String? = null,
        val sha256: String? = null,
        val confirmedCount: Int = 0,
        val hasCellStatuses: Boolean = false,
    )

    // Keeps only printable ASCII, dropping spaces and control characters.
    fun normalizedToken(token: String): String {
        /**
         * For example "  abc 123\n" becomes "abc123".
         */
        return token.filter { it.code in 33..126 }
    }
}
