package com.obvovan.fieldmonitor

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.obvovan.fieldmonitor.core.AggregateCell
import com.obvovan.fieldmonitor.core.MagpkgWriter
import java.io.File
import java.io.IOException
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.math.floor
import org.robolectric.Shadows.shadowOf

/** A walk near this point gives the cells the lab tests sync and query. */
const val WALK_LAT = 50.0875
const val WALK_LON = 14.4213

/** The ids of [count] walking cells in a row eastward from the walk point. */
fun walkCellIds(count: Int): List<String> {
    val size = MagpkgWriter.WALKING_CELL_SIZE_DEG
    val row = floor((WALK_LAT + 90.0) / size).toInt()
    val col = floor((WALK_LON + 180.0) / size).toInt()
    return (0 until count).map { "fl_${row}_${col + it}" }
}

/** Writes a package built by MagpkgWriter from cells with the given medians (nT). */
fun writeWalkPackage(dir: File, name: String, mediansNt: List<Double>): File {
    val cells = walkCellIds(mediansNt.size).zip(mediansNt) { id, median ->
        AggregateCell(
            cellId = id, medianNt = median, sampleCount = 40, confidence = 0.6, timeBucket = "2025-05",
            madNt = 300.0, inCellVarianceNt2 = 90_000.0, sampleCountScore = 0.8, variancePenalty = 0.1,
            jumpPenalty = 0.0, filteredFraction = 0.0, medianAltitudeM = null, altitudeSource = null,
        )
    }
    val json = MagpkgWriter.packageJson(cells, true, MagpkgWriter.NOTICE_POLICY_VERSION)
    return File(dir, name).apply { parentFile.mkdirs(); writeText(json) }
}

const val LAB_ENDPOINT = "https://lab-sync.example/lab/upload"

/** Types the token into a LabSyncPanel and presses Save settings, as the user does. */
fun saveTokenThroughPanel(activity: Activity, token: String): View {
    val view = LabSyncPanel(activity, { null }) {}.createView()
    activity.setContentView(view)
    (view.find { it is EditText } as EditText).setText(token)
    view.withText("Save settings").performClick()
    return view
}

/** Uploads a package the way LabSyncPanel does: the privacy guard's egress around the client. */
internal fun uploadThroughGuard(context: Context, file: File, token: String): LabNetworkSyncClient.SyncVerdict {
    val guarded = (PackagePrivacyGuard.evaluate(context, file) as PackagePrivacyDecision.Syncable).guardedPackage
    val egress = PackagePrivacyGuard.withEgress(context, guarded) { LabNetworkSyncClient.upload(LAB_ENDPOINT, token, it) }
    return (egress as PrivacyEgressResult.Completed).value
}

/** One nearby fetch, waiting for its first snapshot. */
fun fetchNearby(context: Context, lat: Double, lon: Double, radiusM: Double = 400.0): LabNearbySnapshot {
    val got = LinkedBlockingQueue<LabNearbySnapshot>()
    LabNearbyClient.maybeFetchUsingSavedSettings(context, lat, lon, 5.0, radiusM) { got.put(it) }
    return requireNotNull(got.poll(20, TimeUnit.SECONDS)) { "no snapshot" }
}

/**
 * Sees every connection the JDK opens (through the host's proxy setting) and can hold the next
 * request to a path on its worker thread until released.
 */
class RequestGate : ProxySelector(), AutoCloseable {
    private val previous = ProxySelector.getDefault()
    val seen = CopyOnWriteArrayList<URI>()
    private var gate = CountDownLatch(0)
    @Volatile private var armedPath: String? = null
    @Volatile private var heldThread: Thread? = null

    init { ProxySelector.setDefault(this) }

    fun holdNext(path: String = "/lab/nearby") {
        gate = CountDownLatch(1)
        heldThread = null
        armedPath = path
    }

    /** Runs the main looper (where a dialog's button lands) until the request is held. */
    fun awaitHeld() = idleUntil { heldThread != null }

    /** Lets the held request go on and waits for its worker to finish. */
    fun release() {
        awaitHeld()
        gate.countDown()
        heldThread?.join(20_000)
    }

    fun nearbyQueries(): List<String> = seen.filter { it.path == "/lab/nearby" }.map { it.rawQuery }

    override fun select(uri: URI): List<java.net.Proxy> {
        seen += uri
        if (uri.path == armedPath) {
            armedPath = null
            heldThread = Thread.currentThread()
            gate.await()
        }
        return previous.select(uri)
    }

    override fun connectFailed(uri: URI, sa: SocketAddress, ioe: IOException) = previous.connectFailed(uri, sa, ioe)

    override fun close() = ProxySelector.setDefault(previous)
}

/** Runs the main looper until [done] holds, as the UI thread would while a worker finishes. */
fun idleUntil(timeoutMs: Long = 20_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

fun View.withText(text: String): View = requireNotNull(find { it is TextView && it.text.toString() == text }) { text }

fun View.find(match: (View) -> Boolean): View? {
    if (match(this)) return this
    if (this is ViewGroup) (0 until childCount).forEach { i -> getChildAt(i).find(match)?.let { return it } }
    return null
}
