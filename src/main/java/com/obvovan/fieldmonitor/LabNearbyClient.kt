package com.obvovan.fieldmonitor

import android.content.Context
import android.os.SystemClock
import com.obvovan.fieldmonitor.core.PrivacyZoneLoadState
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONObject

/**
 * Fetches the lab's merged cells around a position with the endpoint and token that LabSyncPanel
 * saved. One query runs at a time (NearbyRequestCoordinator), answers are kept per query
 * (NearbySnapshotCache), and the newest delivered snapshot is what cached() returns.
 */
object LabNearbyClient {
    /** A cached answer for the same query is reused for this long. */
    private const val SNAPSHOT_TTL_MS = 60_000L
    /**
     * The timeout applies separately to connect and to read, so one stalled query can take about
     * 30 s before it returns an error snapshot.
     */
    private const val TIMEOUT_MS = 15_000

    private val cache = NearbySnapshotCache()
    private val coordinator = NearbyRequestCoordinator()
    /** Callbacks and the token to send, per issued request; dropped when a request is replaced. */
    private val pending = mutableMapOf<NearbyRequestToken, Pending>()
    /**
     * Written from worker threads and read by cached() on any thread.
     */
    @Volatile
    private var current = LabNearbySnapshot()

    /**
     * The token is kept per request, so a queued query is sent with the token that was saved when
     * it was requested.
     */
    private class Pending(val labToken: String, val callbacks: MutableList<(LabNearbySnapshot) -> Unit>)

    /**
     * Sends nothing for a position the privacy zones block (or while they cannot be read), nor
     * without a saved token; the snapshot's message says why. Otherwise answers from the cache
     * while fresh, else joins or issues the query. onSnapshot may run on a background thread.
     */
    fun maybeFetchUsingSavedSettings(
        context: Context,
        lat: Double,
        lon: Double,
        accuracyM: Double,
        radiusM: Double,
        onSnapshot: (LabNearbySnapshot) -> Unit,
    ) {
        val appContext = context.applicationContext
        val zones = PrivacyZoneStore.load(appContext)
        // The zones are checked before the saved settings are read, so a blocked position never
        // reaches the endpoint. A policy indicator takes precedence over the unavailable message.
        val blocked = PrivacyZoneActivationPolicy.nearbyIndicator(zones, lat, lon, accuracyM)
            ?: (zones as? PrivacyZoneLoadState.Unavailable)
                ?.let { "Lab nearby paused: privacy zones unavailable (${it.reasonCode})" }
        if (blocked != null) {
            deliver(LabNearbySnapshot(message = blocked), onSnapshot)
            return
        }
        val prefs = LabSyncPanel.encryptedPrefs(appContext)
        val endpoint = prefs.getString(LabSyncPanel.KEY_ENDPOINT, "").orEmpty()
        val labToken = LabNetworkSyncClient.normalizedToken(prefs.getString(LabSyncPanel.KEY_TOKEN, "").orEmpty())
        if (endpoint.isBlank() || labToken.isBlank()) {
            deliver(LabNearbySnapshot(message = "Lab nearby off: no saved lab token (Private sync)"), onSnapshot)
            return
        }
        // The token's digest is part of the key, so after a token change the previous token's
        // answers are never reused.
        val key = NearbyCacheKey(endpoint, fingerprint(labToken), lat, lon, radiusM, includesSubcellValues = false)
        // Expiry is checked against elapsedRealtime, the clock that set expiresAtMs in query, so
        // changing the wall clock neither extends nor shortens a cached answer.
        cache.get(key)?.takeIf { SystemClock.elapsedRealtime() < it.expiresAtMs }?.let { fresh ->
            deliver(fresh, onSnapshot)
            return
        }
        // The coordinator and the pending map always change together under this lock. launch runs
        // after the lock is released because it starts a thread and reads the entry again.
        val start = synchronized(pending) {
            when (val plan = coordinator.request(key)) {
                is NearbyRequestPlan.Start -> {
                    pending[plan.token] = Pending(labToken, mutableListOf(onSnapshot))
                    plan.token
                }
                is NearbyRequestPlan.Queue -> {
                    // The replaced query's callbacks are dropped without being called.
                    plan.replaced?.let { pending.remove(it) }
                    pending[plan.token] = Pending(labToken, mutableListOf(onSnapshot))
                    null
                }
                is NearbyRequestPlan.Wait -> {
                    // If the running entry is no longer in pending, for example after invalidate,
                    // this callback is never added and never called.
                    pending[plan.token]?.callbacks?.add(onSnapshot)
                    null
                }
            }
        }
        start?.let(::launch)
    }

    /**
     * This may be an error or a "paused" snapshot, because every delivered message replaces it.
     */
    fun cached(): LabNearbySnapshot = current

    /** Drops cached answers and running or waiting queries, e.g. when the saved token changes. */
    fun invalidate() {
        synchronized(pending) {
            coordinator.invalidate().forEach { pending.remove(it) }
            cache.clear()
            current = LabNearbySnapshot()
        }
    }

    private fun launch(token: NearbyRequestToken) {
        // If the entry was removed before this point, no query is sent.
        val labToken = synchronized(pending) { pending[token]?.labToken } ?: return
        Thread {
            val snapshot = query(token.key, labToken)
            var next: NearbyRequestToken? = null
            val callbacks = synchronized(pending) {
                val completion = coordinator.complete(token)
                // The callbacks are removed even when the answer is not delivered, so a superseded
                // answer reaches no caller.
                val waiting = pending.remove(token)?.callbacks.orEmpty()
                next = completion.next
                // Only the answer for the newest view is kept and delivered; failures are not
                // cached, so the next call asks again.
                if (!completion.deliver) return@synchronized emptyList()
                // fetchedAtMs is set only after a successful parse, so error snapshots
                // (fetchedAtMs 0) become current but are never cached.
                if (snapshot.fetchedAtMs > 0L) cache.put(token.key, snapshot)
                current = snapshot
                waiting
            }
            // Callbacks run on this worker thread outside the lock, so a callback that calls back
            // into this object does not block on pending.
            callbacks.forEach { it(snapshot) }
            // The next queued query starts only after this one has completed, which keeps one
            // query in flight; it runs on a new thread.
            next?.let(::launch)
        }.start()
    }

    /**
     * Runs synchronously on the caller's thread.
     */
    private fun deliver(snapshot: LabNearbySnapshot, onSnapshot: (LabNearbySnapshot) -> Unit) {
        current = snapshot
        onSnapshot(snapshot)
    }

    /** GET <endpoint host>/lab/nearby?lat=&lon=&radius_m= with the X-Lab-Token header. */
    private fun query(key: NearbyCacheKey, labToken: String): LabNearbySnapshot {
        val base = LabNearbySnapshot(queryLat = key.queryLat, queryLon = key.queryLon)
        var connection: HttpURLConnection? = null
        return try {
            // Locale.US keeps the decimal point a dot on every device locale; with seven decimals,
            // 48.1 is sent as "48.1000000" and a 150 m radius as "150.0000000".
            val query = listOf("lat" to key.queryLat, "lon" to key.queryLon, "radius_m" to key.radiusM)
                .joinToString("&") { (name, value) ->
                    "$name=${URLEncoder.encode(String.format(Locale.US, "%.7f", value), "UTF-8")}"
                }
            connection = (URL(URL(key.endpoint), "/lab/nearby?$query").openConnection() as HttpURLConnection).apply {
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                setRequestProperty("X-Lab-Token", labToken)
            }
            val status = connection.responseCode
            if (status !in 200..299) {
                val body = connection.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
                // A body that is not JSON or has no detail.reason_codes is reported as "unknown".
                val reasons = runCatching {
                    JSONObject(body).optJSONObject("detail")?.optJSONArray("reason_codes")?.toString()
                }.getOrNull() ?: "unknown"
                DiagnosticsLog.warn(DiagnosticsSubsystem.MERGE_CLIENT, "nearby rejected http_status=$status reasons=$reasons")
                return base.copy(message = "Lab nearby error: HTTP $status reasons=$reasons")
            }
            // A body without a "cells" array throws, and the catch below turns that into an error
            // snapshot.
            val cells = JSONObject(connection.inputStream.bufferedReader().use { it.readText() }).getJSONArray("cells")
            val fetchedAt = SystemClock.elapsedRealtime()
            base.copy(
                cells = (0 until cells.length()).map { parseCell(cells.getJSONObject(it)) },
                fetchedAtMs = fetchedAt,
                expiresAtMs = fetchedAt + SNAPSHOT_TTL_MS,
                message = "lab cells within ${key.radiusM.toInt()} m",
            )
        } catch (e: Exception) {
            DiagnosticsLog.warn(DiagnosticsSubsystem.MERGE_CLIENT, "nearby query failed", e, listOf(labToken))
            base.copy(message = "Lab nearby error: ${e.javaClass.simpleName}")
        } finally {
            // Runs on every path, including the early return for a non-2xx status.
            connection?.disconnect()
        }
    }

    /**
     * A missing cell_id, lat, lon, size_m or median_ut throws and fails the whole query. The other
     * fields default or become null, and isNull is true both for an absent key and for JSON null.
     */
    private fun parseCell(cell: JSONObject): LabNearbyCell = LabNearbyCell(
        cellId = cell.getString("cell_id"),
        lat = cell.getDouble("lat"),
        lon = cell.getDouble("lon"),
        sizeM = cell.getDouble("size_m"),
        medianUt = cell.getDouble("median_ut"),
        confidence = cell.optDouble("confidence", 0.0),
        status = BubbleCellStatus.normalized(cell.optString("status")),
        stratum = cell.optString("stratum", "lab"),
        explanationStatus = cell.optString("explanation_status", "unknown"),
        verticalBin = if (cell.isNull("vertical_bin")) null else cell.getInt("vertical_bin"),
        heightAglM = if (cell.isNull("height_agl_m")) null else cell.getDouble("height_agl_m"),
        packageCount = if (cell.isNull("package_count")) null else cell.getInt("package_count"),
        nextStep = if (cell.isNull("next_step")) null else cell.getString("next_step"),
        coverageMask8x8 = if (cell.isNull("coverage_mask_8x8")) null else cell.getString("coverage_mask_8x8"),
        coverageResolution = if (cell.isNull("coverage_resolution")) null else cell.getInt("coverage_resolution"),
    )

    /** Cache keys hold a digest of the token, never the token itself. */
    private fun fingerprint(labToken: String): String = MessageDigest.getInstance("SHA-256")
        .digest(labToken.toByteArray(Charsets.UTF_8))
        .take(8)
        .joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
