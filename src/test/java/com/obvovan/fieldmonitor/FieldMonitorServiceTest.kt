/*
 * Holds ServiceRig, the harness both service test classes share, and the tests for monitoring, for
 * a walk recorded into a package, and for resuming after the service is destroyed. ServiceRig's
 * constructor registers an observer through FieldMonitorService's class-level observe call and
 * keeps every snapshot, so rig.last is the newest state and close() must remove that observer.
 * Intents go through app.startService followed by host.deliver(). Sensor events and locations go
 * through Robolectric shadows with explicit elapsed-realtime stamps, and idle() runs or advances
 * the main looper. walk() combines these into a steady northward walk whose field depends on
 * position.
 */
package com.obvovan.fieldmonitor

import android.Manifest
import android.app.Application
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Looper
import android.os.SystemClock
import com.obvovan.fieldmonitor.core.MagpkgWriter
import com.obvovan.fieldmonitor.stubs.AndroidKeyStoreProvider
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/** Drives FieldMonitorService as the host and the screen would, and keeps what observers get. */
internal class ServiceRig {
    val app: Application = RuntimeEnvironment.getApplication()
    val host = HostServices()
    /**
     * Every snapshot the service publishes is appended in order, and the tests read only the last
     * one.
     */
    val snapshots = mutableListOf<RecordingSnapshot>()
    val observer: (RecordingSnapshot) -> Unit = { snapshots += it }
    val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
    private val locations = shadowOf(app.getSystemService(LocationManager::class.java))
    /**
     * last throws when no snapshot has arrived yet, so a test must send an intent before reading
     * it.
     */
    val last: RecordingSnapshot get() = snapshots.last()
    /**
     * lat and lon are the start position; walk() moves lat north and nothing resets it, so a later
     * walk in the same test continues from where the last one stopped.
     */
    var lat = 48.137
    var lon = 11.575

    init {
        AndroidKeyStoreProvider.install()
        // The provider is installed before observing, and a test that removes the provider relies
        // on the next rig putting it back.
        FieldMonitorService.observe(observer)
    }

    /**
     * Creates the shadow sensor and adds it to the sensor manager; the default is the calibrated
     * magnetometer.
     */
    fun sensor(type: Int = Sensor.TYPE_MAGNETIC_FIELD): Sensor = ShadowSensor.newInstance(type).also(sensors::addSensor)

    fun grantLocation() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

    fun send(action: String, extra: Pair<String, String>? = null) {
        app.startService(Intent(app, FieldMonitorService::class.java).setAction(action).also { intent ->
            extra?.let { intent.putExtra(it.first, it.second) }
        })
        host.deliver()
    }

    /**
     * When attempt is passed, its default is not evaluated, so kind, consentVersion and
     * unreadableAcknowledged are then ignored; tests pass an attempt to replay it or to alter it.
     */
    fun record(
        kind: RecordingStartKind = RecordingStartKind.NEW_SESSION,
        consentVersion: String = MagpkgWriter.NOTICE_POLICY_VERSION,
        unreadableAcknowledged: Boolean = false,
        attempt: RecordingStartAttempt = RecordingStartAttempt.create(kind, false, true, consentVersion, unreadableAcknowledged),
    ): RecordingStartAttempt {
        // The attempt is returned so callers can match its id against snapshots.
        app.startService(FieldMonitorService.startRecordingIntent(app, attempt))
        host.deliver()
        return attempt
    }

    fun mag(sensor: Sensor, uT: Double, atNs: Long = SystemClock.elapsedRealtimeNanos()) {
        // Values (20, 0, -sqrt(uT^2 - 400)) have a magnitude of exactly uT; for example, 48 gives
        // a z of about -43.63, while a uT below 20 makes the square root NaN.
        val event = SensorEventBuilder.newBuilder().setSensor(sensor)
            .setValues(floatArrayOf(20f, 0f, -kotlin.math.sqrt(uT * uT - 400.0).toFloat()))
            .setTimestamp(atNs).build()
        sensors.sendSensorEventToListeners(event, sensor)
    }

    /**
     * Each fix sits at the rig's current lat/lon with speed 1.2 and the given accuracy (4 by
     * default), and idle() runs the posted work so callers read an updated snapshot.
     */
    fun fix(haccM: Float = 4f, atNs: Long = SystemClock.elapsedRealtimeNanos()) {
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lon
            accuracy = haccM
            speed = 1.2f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = atNs
        })
        idle()
    }

    /** Walks north at 1.2 m/s: one fix and ten samples a second, the field rising 0.1 uT a metre. */
    fun walk(sensor: Sensor, seconds: Int) {
        // Each second sends ten samples 100 ms apart starting at now, then one fix stamped now,
        // then moves lat 1.2 m north and advances the clock one second. The next second's first
        // sample therefore follows the last one by 100 ms, and no gap forms.
        repeat(seconds) {
            val now = SystemClock.elapsedRealtimeNanos()
            // 11,132 is 111,320 / 10, so each metre north adds 0.1 uT; after 10 s, or 12 m, the
            // base is 46.2 uT, and i * 0.01 adds up to 0.09 within the second.
            repeat(10) { i -> mag(sensor, 45.0 + (lat - 48.137) * 11_132.0 + i * 0.01, now + i * 100_000_000L) }
            fix(atNs = now)
            lat += 1.2 / 111_320.0
            idle(Duration.ofSeconds(1))
        }
    }

    /**
     * With Duration.ZERO this only runs tasks already due; a longer duration also advances the
     * clock.
     */
    fun idle(time: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(time)

    /**
     * listFiles returns null when the directory does not exist, and orEmpty turns that into an
     * empty list.
     */
    fun packages(): List<File> = File(app.filesDir, "packages").listFiles().orEmpty().filter { it.name.endsWith(".magpkg") }

    fun close() = FieldMonitorService.removeObserver(observer)
}

@RunWith(RobolectricTestRunner::class)
class FieldMonitorServiceTest {
    private lateinit var rig: ServiceRig

    @Before
    fun setUp() {
        rig = ServiceRig()
    }

    @After
    fun tearDown() = rig.close()

    @Test
    fun monitoringPublishesMagnetometerLocationAndBattery() {
        val magnetometer = rig.sensor()
        rig.grantLocation()
        // Level 41 of scale 50 is what batteryText reports as 82%.
        @Suppress("DEPRECATION")
        rig.app.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 41).putExtra(BatteryManager.EXTRA_SCALE, 50),
        )
        rig.send(FieldMonitorService.ACTION_START_MONITORING)
        val t0 = SystemClock.elapsedRealtimeNanos()
        rig.mag(magnetometer, 48.0, t0)
        rig.mag(magnetometer, 48.5, t0 + 100_000_000L)
        // 1.5 s without a sample is a gap.
        rig.mag(magnetometer, 49.0, t0 + 1_600_000_000L)
        rig.fix(haccM = 6f)

        val snapshot = rig.last
        assertTrue(snapshot.monitoring)
        assertFalse(snapshot.recording)
        assertEquals(3, snapshot.magSamples)
        // The single gap is 1.6 s - 0.1 s = 1.5 s between the second and third samples.
        assertEquals(1, snapshot.gapCount)
        assertEquals(1.5, snapshot.longestGapS, 1e-6)
        assertEquals(49.0, snapshot.latestMagMagnitudeUt!!, 1e-3)
        // History values are rounded to one decimal because the float event values make the
        // magnitudes inexact.
        assertEquals(listOf(48.0, 48.5, 49.0), snapshot.magnitudeHistoryUt.map { Math.round(it * 10) / 10.0 })
        assertEquals("82%", snapshot.batteryText)
        // Without a walk, the fix is still at the rig's start latitude.
        assertEquals(48.137, snapshot.lastLat!!, 1e-9)
        assertEquals(6.0, snapshot.lastHaccM!!, 1e-9)
        // single() fails if more than one card is present; only one sensor was added.
        val card = snapshot.sensorCards.single()
        assertEquals(Sensor.TYPE_MAGNETIC_FIELD, card.key)
        assertEquals("49.0 uT", card.value)
        assertTrue(card.detail, card.detail.startsWith("class clean; aura baseline_learning"))
        // Live cells exist only while recording.
        assertTrue(MapLayerAssembly.liveCells(snapshot).isEmpty())
    }

    @Test
    fun recordsAWalkAndBuildsThePackageAtStop() {
        val magnetometer = rig.sensor()
        rig.grantLocation()
        rig.send(FieldMonitorService.ACTION_START_MONITORING)
        val attempt = rig.record()
        assertEquals(RecordingStartPhase.WAITING_MAGNETOMETER_EVENT, rig.last.startPhase)
        // The walk's first sample confirms the magnetometer, which moves the attempt from waiting
        // to recording.
        rig.walk(magnetometer, 60)

        val during = rig.last
        assertTrue(during.recording)
        assertEquals(attempt.attemptId, during.startAttemptId)
        assertEquals(RecordingStartPhase.RECORDING, during.startPhase)
        // 600 is 60 s times ten samples; 60 fixes come from one per second, and the 100 ms spacing
        // leaves no gaps.
        assertEquals(600, during.magSamples)
        assertEquals(60, during.locationFixes)
        assertTrue(during.gpsReady && during.buildReady)
        assertEquals(0, during.gapCount)
        // 72 m north over 8 m cells.
        assertTrue(during.sessionCells.size.toString(), during.sessionCells.size in 9..10)
        assertEquals(during.sessionCells.size, MapLayerAssembly.liveCells(during).size)
        // The cast fails the test unless a valid checkpoint of the running session is stored while
        // recording.
        val saved = RecordingCheckpointStore.load(rig.app) as RecordingCheckpointLoadState.PresentValid
        assertEquals(during.activeSessionId, saved.checkpoint.sessionId)

        // The anchor is built from the remembered detection (tag 7, confidence 0.9) and the last
        // snapshot, then added to the session by id.
        AnchorStore.rememberDetection(rig.app, AnchorDetection(tagId = 7, confidence = 0.9))
        val anchor = AnchorStore.createAnchorFromLastDetection(rig.app, "gate", rig.last)!!
        rig.send(FieldMonitorService.ACTION_ADD_ANCHOR, FieldMonitorService.EXTRA_ANCHOR_ID to anchor.anchorId)
        assertEquals("anchors: 1 (last tag 7)", rig.last.anchorStatus)
        rig.send(FieldMonitorService.ACTION_STOP_RECORDING)

        val done = rig.last
        assertFalse(done.recording)
        assertEquals(RecordingStartPhase.IDLE, done.startPhase)
        val file = File(done.lastPackagePath!!)
        // Exactly one package file exists, the one the snapshot names.
        assertEquals(listOf(file), rig.packages())
        val json = JSONObject(file.readText())
        val summary = done.lastBuildSummary!!
        assertEquals(json.getJSONArray("cells").length(), summary.cells)
        assertTrue(done.recordStatus, done.recordStatus.startsWith("Package built: ${file.name}; ${summary.cells} cells"))
        assertEquals(1, summary.anchors)
        val observation = json.getJSONArray("anchor_observations").getJSONObject(0)
        assertEquals(7, observation.getInt("tag_id"))
        assertEquals(0.9, observation.getDouble("confidence"), 1e-9)
        assertEquals("walk 8 m", summary.gridLabel)
        // The local cell index is keyed by the package file's SHA-256.
        assertTrue(LocalCellIndexStore.containsPackage(rig.app, PackageInventory.sha256(file)))
        // Once a package is built, the checkpoint is gone.
        assertEquals(RecordingCheckpointLoadState.Absent, RecordingCheckpointStore.load(rig.app))
    }

    @Test
    fun resumesTheCheckpointOfAServiceDestroyedWhileRecording() {
        val magnetometer = rig.sensor()
        rig.grantLocation()
        rig.send(FieldMonitorService.ACTION_START_MONITORING)
        rig.record()
        rig.walk(magnetometer, 20)
        // The first cell is kept to check that the resumed session reuses the same cell ids.
        val firstCell = rig.last.sessionCells.first().cellId
        AnchorStore.rememberDetection(rig.app, AnchorDetection(tagId = 12, confidence = 0.8))
        val anchor = AnchorStore.createAnchorFromLastDetection(rig.app, "gate", rig.last)!!
        rig.send(FieldMonitorService.ACTION_ADD_ANCHOR, FieldMonitorService.EXTRA_ANCHOR_ID to anchor.anchorId)
        rig.host.destroy(FieldMonitorService::class.java)

        val interrupted = rig.last
        assertFalse(interrupted.recording || interrupted.monitoring)
        assertEquals(RecordingStartPhase.INTERRUPTED, interrupted.startPhase)
        assertTrue(interrupted.recoveryAvailable)
        // 200 samples and 20 fixes are what the 20 walked seconds produced before destruction.
        assertEquals(200, interrupted.recoveryMagSamples)
        assertEquals(20, interrupted.recoveryLocationFixes)

        // A new service offers the checkpoint as soon as monitoring starts.
        rig.send(FieldMonitorService.ACTION_START_MONITORING)
        assertEquals(interrupted.recoverySessionId, rig.last.recoverySessionId)
        rig.record(RecordingStartKind.RESUME_CHECKPOINT)
        // rig.lat was not reset, so the resumed walk continues north of the first one.
        rig.walk(magnetometer, 20)
        val resumed = rig.last
        assertTrue(resumed.recording)
        assertFalse(resumed.recoveryAvailable)
        assertEquals(interrupted.recoverySessionId, resumed.activeSessionId)
        // 400 and 40 are the checkpoint's 200 samples and 20 fixes plus the second walk's.
        assertEquals(400, resumed.magSamples)
        assertEquals(40, resumed.locationFixes)
        // Elapsed time covers both 20-second walks, so the resumed session carries the first part
        // forward.
        assertTrue(resumed.elapsedS.toString(), resumed.elapsedS >= 39)
        assertEquals(firstCell, resumed.sessionCells.first().cellId)

        rig.send(FieldMonitorService.ACTION_STOP_RECORDING)
        val json = JSONObject(File(rig.last.lastPackagePath!!).readText())
        val cells = json.getJSONArray("cells")
        val ids = (0 until cells.length()).map { cells.getJSONObject(it).getString("cell_id") }
        assertTrue(ids.toString(), firstCell in ids)
        // The anchor saved before the interruption keeps its GPS position through the checkpoint.
        val pose = json.getJSONArray("anchor_observations").getJSONObject(0).getJSONObject("pose")
        // The anchor's pose in the package matches the position taken when it was created before
        // destruction.
        assertEquals(anchor.lat!!, pose.getDouble("lat"), 1e-9)
        assertEquals(anchor.lon!!, pose.getDouble("lon"), 1e-9)
        assertEquals(RecordingCheckpointLoadState.Absent, RecordingCheckpointStore.load(rig.app))
    }
}
