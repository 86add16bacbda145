// Stand-in for the private lab server at https://lab-sync.example, which cannot be reached here. It
// serves the two calls the app makes: POST /lab/upload (LabNetworkSyncClient's multipart .magpkg;
// the cells are merged into an in-memory store and a merge receipt is returned) and
// GET /lab/nearby?lat=&lon=&radius_m= (LabNearbyClient: the merged cells around a point), both
// checked against the X-Lab-Token the server was started with.
// The app's endpoint name stays fixed: the JVM's HTTPS proxy setting (https.proxyHost=localhost,
// https.proxyPort=PORT) sends the app to a CONNECT proxy on that port, which tunnels
// lab-sync.example:443 to an HTTPS server on a loopback port, with the certificate from the
// keystore named by -Dlab.server.keystore (password "labstandin"; ./build makes it and a
// trustStore for javax.net.ssl.trustStore). Start: LabServerStandIn.start(token), stop: close().
package com.obvovan.fieldmonitor.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.Closeable
import java.io.File
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import org.json.JSONArray
import org.json.JSONObject

class LabServerStandIn private constructor(private val token: String) : Closeable {
    /** One merged cell: the per-package values it was built from, in arrival order. */
    private class StoredCell(val cellId: String, val lat: Double, val lon: Double, val sizeM: Double) {
        val mediansNt = mutableListOf<Double>()
        val madsNt = mutableListOf<Double>()
        val confidences = mutableListOf<Double>()
        var coverageMask = 0L
        var stratum = "unknown"
        var explanationStatus = "unknown"

        val medianNt: Double get() = median(mediansNt)

        /**
         * One package gives a candidate; with more, the cell is confirmed when every package's
         * median lies within the agreement tolerance of the merged median, conflicted otherwise.
         */
        val status: String get() = when {
            mediansNt.size == 1 -> "candidate"
            mediansNt.indices.all { abs(mediansNt[it] - medianNt) <= tolerance(madsNt[it]) } -> "confirmed"
            else -> "conflicted"
        }

        // 2 uT, or three MADs of the package when its own spread is wider.
        private fun tolerance(madNt: Double): Double = maxOf(AGREEMENT_NT, 3.0 * madNt)
    }

    private val store = linkedMapOf<String, StoredCell>()
    private val receivedShas = mutableSetOf<String>()
    private val executor: ExecutorService = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
    private val https: HttpsServer = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val proxy = ServerSocket()
    private val tunnels = Collections.synchronizedList(mutableListOf<Socket>())

    private fun open() {
        https.httpsConfigurator = HttpsConfigurator(serverTls())
        https.executor = executor
        https.createContext("/lab/upload") { exchange -> respond(exchange) { upload(exchange) } }
        https.createContext("/lab/nearby") { exchange -> respond(exchange) { nearby(exchange) } }
        https.start()
        val port = System.getProperty("https.proxyPort")?.toIntOrNull()
            ?: error("set -Dhttps.proxyHost=localhost -Dhttps.proxyPort=PORT for the lab server stand-in")
        proxy.reuseAddress = true
        // When another run on this machine holds the port, a free one is taken and the setting
        // (which the JDK reads on each connection) follows it.
        runCatching { proxy.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), port)) }.onFailure {
            proxy.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
            System.setProperty("https.proxyPort", proxy.localPort.toString())
        }
        executor.execute {
            while (!proxy.isClosed) {
                val client = runCatching { proxy.accept() }.getOrNull() ?: break
                executor.execute { tunnel(client) }
            }
        }
    }

    override fun close() {
        runCatching { proxy.close() }
        synchronized(tunnels) { tunnels.forEach { runCatching { it.close() } } }
        https.stop(0)
        executor.shutdownNow()
    }

    private fun serverTls(): SSLContext {
        val path = System.getProperty("lab.server.keystore")
            ?: error("set -Dlab.server.keystore to the lab server keystore that ./build makes")
        val password = "labstandin".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File(path).inputStream().use { load(it, password) } }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys, password) }
        // The host's first TLS provider (Conscrypt under Robolectric): the JDK's SunJSSE cannot
        // start once Conscrypt serves the EC parameters.
        return SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
    }

    /** Answers only CONNECT to the lab host, then relays the bytes both ways to the HTTPS server. */
    private fun tunnel(client: Socket) {
        tunnels += client
        try {
            client.use { relay(client) }
        } finally {
            tunnels -= client
        }
    }

    private fun relay(client: Socket) {
        val input = client.getInputStream()
        val target = readHead(input).lineSequence().first().split(" ")
        if (target.size < 2 || target[0] != "CONNECT" || target[1] != "$HOST:443") {
            client.getOutputStream().write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".toByteArray())
            return
        }
        // Straight to the HTTPS server, whatever proxy the host has set.
        Socket(Proxy.NO_PROXY).use { server ->
            server.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), https.address.port))
            tunnels += server
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
            client.getOutputStream().flush()
            executor.execute {
                runCatching { input.transferTo(server.getOutputStream()) }
                runCatching { server.shutdownOutput() }
            }
            // Ends when the HTTPS server closes the connection, after the client closed its side.
            runCatching { server.getInputStream().transferTo(client.getOutputStream()) }
            tunnels -= server
        }
    }

    /** Reads the proxy request up to its blank line, byte by byte so no tunnel byte is taken. */
    private fun readHead(input: InputStream): String {
        val head = StringBuilder()
        while (!head.endsWith("\r\n\r\n")) {
            val next = input.read()
            if (next < 0 || head.length > 8192) break
            head.append(next.toChar())
        }
        return head.toString()
    }

    private class Reply(val status: Int, val body: JSONObject)

    private fun respond(exchange: HttpExchange, handler: () -> Reply) {
        val reply = runCatching(handler).getOrElse { rejected(400, "request_invalid") }
        val bytes = reply.body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun rejected(status: Int, reason: String): Reply =
        Reply(status, JSONObject().put("detail", JSONObject().put("reason_codes", JSONArray().put(reason))))

    private fun tokenValid(exchange: HttpExchange): Boolean {
        val sent = exchange.requestHeaders.getFirst("X-Lab-Token") ?: return false
        return MessageDigest.isEqual(sent.toByteArray(), token.toByteArray())
    }

    private fun upload(exchange: HttpExchange): Reply {
        if (exchange.requestMethod != "POST") return rejected(405, "method_not_allowed")
        if (!tokenValid(exchange)) return rejected(401, "token_invalid")
        val boundary = exchange.requestHeaders.getFirst("Content-Type")
            ?.substringAfter("boundary=", "")?.takeIf { it.isNotBlank() }
            ?: return rejected(400, "multipart_invalid")
        val body = exchange.requestBody.use { it.readBytes() }
        val payload = filePart(body, boundary) ?: return rejected(400, "multipart_invalid")
        val sha = MessageDigest.getInstance("SHA-256").digest(payload).joinToString("") { "%02x".format(it) }
        val pkg = runCatching { JSONObject(String(payload, Charsets.UTF_8)) }.getOrNull()
            ?: return rejected(422, "package_invalid")
        return synchronized(store) { merge(pkg, sha) } ?: rejected(422, "package_invalid")
    }

    /** The bytes of the part named "file" whose filename ends in .magpkg, up to the next boundary. */
    private fun filePart(body: ByteArray, boundary: String): ByteArray? {
        val opening = "--$boundary\r\n".toByteArray()
        if (indexOf(body, opening, 0) != 0) return null
        val headEnd = indexOf(body, "\r\n\r\n".toByteArray(), opening.size).takeIf { it >= 0 } ?: return null
        val head = String(body, opening.size, headEnd - opening.size, Charsets.UTF_8)
        if (!head.contains("name=\"file\"") || !Regex("filename=\"[^\"]+\\.magpkg\"").containsMatchIn(head)) return null
        val start = headEnd + 4
        val end = indexOf(body, "\r\n--$boundary".toByteArray(), start).takeIf { it >= 0 } ?: return null
        return body.copyOfRange(start, end)
    }

    private fun indexOf(bytes: ByteArray, pattern: ByteArray, from: Int): Int =
        (from..bytes.size - pattern.size).firstOrNull { at -> pattern.indices.all { bytes[at + it] == pattern[it] } } ?: -1

    /**
     * Merges every cell of the package into the store and returns the receipt, or null when the
     * package is not one the store can read. A package already received (same bytes) is not
     * counted again; its receipt shows the cells as they stand.
     */
    private fun merge(pkg: JSONObject, sha: String): Reply? {
        val cellSizeDeg = pkg.optJSONObject("grid")?.optDouble("cell_size_deg")?.takeIf { it > 0.0 } ?: return null
        val cellSizeM = pkg.optJSONObject("grid")?.optDouble("cell_size_m")?.takeIf { it > 0.0 } ?: (cellSizeDeg * M_PER_DEG)
        val cells = pkg.optJSONArray("cells")?.takeIf { it.length() > 0 } ?: return null
        val stratum = pkg.optJSONObject("platform")?.optString("observation_level_kind")?.ifBlank { null } ?: "unknown"
        val explanation = pkg.optJSONObject("package_quality")?.optString("movement_class")?.ifBlank { null } ?: "unknown"
        val entries = (0 until cells.length()).map { cells.optJSONObject(it) ?: return null }
        val parsed = entries.map { cell ->
            val id = cell.optString("cell_id")
            val center = cellCenter(id, cellSizeDeg) ?: return null
            val medianNt = cell.optDouble("median_nt").takeIf { it.isFinite() } ?: return null
            Triple(id, center, medianNt)
        }
        val fresh = receivedShas.add(sha)
        val merged = parsed.mapIndexed { index, (id, center, medianNt) ->
            val entry = entries[index]
            val stored = store.getOrPut("$cellSizeDeg/$id") { StoredCell(id, center.first, center.second, cellSizeM) }
            if (fresh) {
                stored.mediansNt += medianNt
                stored.madsNt += entry.optDouble("mad_nt", 0.0).takeIf { it.isFinite() } ?: 0.0
                stored.confidences += entry.optDouble("confidence", 0.0).takeIf { it.isFinite() } ?: 0.0
                entry.optJSONObject("coverage")?.optString("mask_hex")?.toULongOrNull(16)?.let {
                    stored.coverageMask = stored.coverageMask or it.toLong()
                }
                stored.stratum = stratum
                stored.explanationStatus = explanation
            }
            stored
        }
        // A package marked for local testing only is kept in the lab store but adds nothing to
        // the public layer.
        val public = if (pkg.optBoolean("local_test_only")) 0 else merged.count { it.status == "confirmed" }
        val receipt = JSONObject()
            .put("merged_cell_count", merged.size)
            .put("stratum", stratum)
            .put("public_layer_cell_count", public)
            .put("cells", JSONArray(merged.map { cell ->
                JSONObject()
                    .put("cell_id", cell.cellId)
                    .put("status", cell.status)
                    .put("package_count", cell.mediansNt.size)
            }))
        return Reply(200, JSONObject().put("accepted", true).put("sha256", sha).put("merge_receipt", receipt))
    }

    private fun nearby(exchange: HttpExchange): Reply {
        if (exchange.requestMethod != "GET") return rejected(405, "method_not_allowed")
        if (!tokenValid(exchange)) return rejected(401, "token_invalid")
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }.associate {
            it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }
        val lat = query["lat"]?.toDoubleOrNull()?.takeIf { it in -90.0..90.0 }
        val lon = query["lon"]?.toDoubleOrNull()?.takeIf { it in -180.0..180.0 }
        val radiusM = query["radius_m"]?.toDoubleOrNull()?.takeIf { it > 0.0 && it <= MAX_RADIUS_M }
        if (lat == null || lon == null || radiusM == null) return rejected(400, "query_invalid")
        val cells = synchronized(store) {
            store.values.filter { distanceM(lat, lon, it.lat, it.lon) <= radiusM }.map { cell ->
                JSONObject()
                    .put("cell_id", cell.cellId)
                    .put("lat", cell.lat)
                    .put("lon", cell.lon)
                    .put("size_m", cell.sizeM)
                    .put("median_ut", cell.medianNt / 1000.0)
                    .put("confidence", cell.confidences.max())
                    .put("status", cell.status)
                    .put("stratum", cell.stratum)
                    .put("explanation_status", cell.explanationStatus)
                    .put("package_count", cell.mediansNt.size)
                    .also {
                        if (cell.coverageMask != 0L) {
                            it.put("coverage_mask_8x8", "%016x".format(cell.coverageMask)).put("coverage_resolution", 8)
                        }
                    }
            }
        }
        return Reply(200, JSONObject().put("cells", JSONArray(cells)))
    }

    companion object {
        const val HOST = "lab-sync.example"
        private const val M_PER_DEG = 111_320.0
        private const val AGREEMENT_NT = 2_000.0
        private const val MAX_RADIUS_M = 5_000.0

        /** Starts the server and its proxy; the caller closes it. */
        @JvmStatic
        fun start(token: String): LabServerStandIn = LabServerStandIn(token).also { server ->
            runCatching { server.open() }.onFailure { server.close(); throw it }
        }

        private fun median(values: List<Double>): Double {
            val sorted = values.sorted()
            val mid = sorted.size / 2
            return if (sorted.size % 2 == 1) sorted[mid] else (sorted[mid - 1] + sorted[mid]) / 2.0
        }

        // Cell ids are "fl_<row>_<col>" counted from -90 lat / -180 lon, as the app writes them.
        private fun cellCenter(cellId: String, cellSizeDeg: Double): Pair<Double, Double>? {
            val parts = cellId.split("_")
            if (parts.size != 3 || parts[0] != "fl") return null
            val row = parts[1].toIntOrNull() ?: return null
            val col = parts[2].toIntOrNull() ?: return null
            val lat = -90.0 + (row + 0.5) * cellSizeDeg
            val lon = -180.0 + (col + 0.5) * cellSizeDeg
            return if (lat in -90.0..90.0 && lon in -180.0..180.0) lat to lon else null
        }

        private fun distanceM(lat0: Double, lon0: Double, lat1: Double, lon1: Double): Double =
            hypot((lat1 - lat0) * M_PER_DEG, (lon1 - lon0) * M_PER_DEG * cos(Math.toRadians((lat0 + lat1) / 2.0)))
    }
}
