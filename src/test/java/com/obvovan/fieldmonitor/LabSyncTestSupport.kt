package com.obvovan.fieldmonitor

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.obvovan.fieldmonitor.core.LocationFix
import com.obvovan.fieldmonitor.core.MagSample
import com.obvovan.fieldmonitor.core.MagpkgWriter
import com.obvovan.fieldmonitor.core.PrivacyPackageCommitter
import com.obvovan.fieldmonitor.core.PrivacyZonePolicy
import java.io.File
import java.io.IOException
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.math.cos
import org.robolectric.Shadows.shadowOf

/** A walk near this point gives the cells the lab tests sync and query. */
const val WALK_LAT = 50.0875
const val WALK_LON = 14.4213

/**
 * Walks [seconds] s east from the walk point at 1.4 m/s in a steady field and writes the package
 * with the app's own code, as Stop does: PrivacyZonePolicy.planPackage, PrivacyPackageCommitter.
 */
fun writeWalkPackage(dir: File, name: String, seconds: Int = 30): File {
    val t0 = 1_773_576_000_000.0
    val metersPerLonDeg = 111_320.0 * cos(Math.toRadians(WALK_LAT))
    val fixes = (0..seconds).map { s ->
        LocationFix(t0 + s * 1000.0, WALK_LAT, WALK_LON + 1.4 * s / metersPerLonDeg, 240.0, 4.0, 1.4)
    }
    val samples = (0..seconds * 10).map { i -> MagSample(t0 + i * 100.0, 20.0 + (i % 7) * 0.1, 8.0, -40.0) }
    val plan = PrivacyZonePolicy.planPackage(
        samples, fixes, emptyList(), emptyList(), MagpkgWriter.WALKING_CELL_SIZE_DEG, MagpkgWriter.WALKING_CELL_SIZE_M,
        MagpkgWriter.TARGET_MAGNITUDE_UT, true, MagpkgWriter.NOTICE_POLICY_VERSION,
    )
    return requireNotNull(PrivacyPackageCommitter.write(plan, File(dir, name)))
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
