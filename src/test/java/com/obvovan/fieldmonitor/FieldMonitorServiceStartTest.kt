/*
 * Tests the service's recording-start flow through ServiceRig. Each test sends start intents,
 * feeds magnetometer events, or changes permissions, sensors, checkpoint files or key store
 * providers, then reads the attempt's phase and reject reason from the newest observed snapshot.
 * The first test meets each rejection in turn, removing one cause before the next attempt, so the
 * order of checks matters. The second covers a repeated attempt and one made while another runs.
 * The third covers saved, discarded, malformed and unreadable checkpoints for new and resumed
 * sessions, and the last covers stops that build no package.
 */
package com.obvovan.fieldmonitor

import android.hardware.Sensor
import android.os.SystemClock
import com.obvovan.fieldmonitor.core.LocationFix
import com.obvovan.fieldmonitor.core.MagSample
import com.obvovan.fieldmonitor.core.MagpkgWriter
import com.obvovan.fieldmonitor.core.PrivacyZone
import java.io.File
import java.security.Security
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start flow's branches: each reject reason the service reaches, and the checkpoint states. */
@RunWith(RobolectricTestRunner::class)
class FieldMonitorServiceStartTest {
    /**
     * A new rig per test registers a fresh observer and installs the key store provider again,
     * which later tests need after the checkpoint test removes that provider.
     */
    private lateinit var rig: ServiceRig

    @Before
    fun setUp() {
        rig = ServiceRig()
    }

    @After
    fun tearDown() = rig.close()

    /**
     * The !! fails the test if the host has no running FieldMonitorService.
     */
    private fun service() = rig.host.service(FieldMonitorService::class.java)!!

    /**
     * Only rig.last is read, so this must follow straight after the intent or event that should
     * end the attempt; the attempt id check ties the rejection to this attempt and not an earlier
     * one.
     */
    private fun assertRejected(attempt: RecordingStartAttempt, reason: RecordingStartRejectReason) {
        val snapshot = rig.last
        assertEquals(attempt.attemptId, snapshot.startAttemptId)
        assertEquals(RecordingStartPhase.REJECTED, snapshot.startPhase)
        assertEquals(reason, snapshot.startRejectReason)
    }

    private fun checkpointFile() = File(rig.app.filesDir, RecordingCheckpointStore.STORAGE_RELATIVE_PATH)

    private fun saveCheckpoint(magType: Int = Sensor.TYPE_MAGNETIC_FIELD): RecordingCheckpoint {
        // Timestamps are wall-clock milliseconds, so the two samples are 100 ms apart; (20, 0,
        // -44) has a magnitude of about 48.3 uT.
        val t = System.currentTimeMillis().toDouble()
        val checkpoint = RecordingCheckpoint(
            sessionId = "interrupted-1", consentAcknowledged = true,
            consentPolicyVersion = MagpkgWriter.NOTICE_POLICY_VERSION,
            activeGridVehicle = false, elapsedMs = 30_000L, recordingMagType = magType, gapCount = 0, longestGapS = 0.0,
            magSamples = listOf(MagSample(t, 20.0, 0.0, -44.0), MagSample(t + 100, 20.0, 0.0, -44.1)),
            locationFixes = listOf(LocationFix(t, rig.lat, rig.lon, null, 4.0, 1.2)),
            anchorObservations = emptyList(),
        )
        // Writing through the store gives a readable checkpoint; the malformed case below instead
        // writes raw bytes to the same path.
        RecordingCheckpointStore.write(rig.app, checkpoint)
        return checkpoint
    }

    @Test
    fun eachFailedStartEndsRejectedWithItsReason() {
        // Monitoring is started first, so each record() below reaches a running service.
        rig.send(FieldMonitorService.ACTION_START_MONITORING)
        // Copying with attemptRef "NOT-HEX!" keeps the other fields as create() built them, so
        // only the reference can cause ATTEMPT_INVALID.
        val badRef = RecordingStartAttempt.create(RecordingStartKind.NEW_SESSION, false, true, "x", false)
            .let { it.copy(attemptRef = "NOT-HEX!") }
        assertRejected(rig.record(attempt = badRef), RecordingStartRejectReason.ATTEMPT_INVALID)
        // Consent is checked before the permission, with a stale notice version.
        assertRejected(rig.record(consentVersion = "fieldmonitor_recording_notice_v0"), RecordingStartRejectReason.CONSENT_MISSING_OR_STALE)
        assertRejected(rig.record(), RecordingStartRejectReason.LOCATION_PERMISSION_MISSING)
        // Location is granted only after the permission rejection; no sensor has been added yet,
        // so the next attempt stops at the magnetometer check.
        rig.grantLocation()
        assertRejected(rig.record(), RecordingStartRejectReason.NO_MAGNETOMETER)
        // Promotion happened before the magnetometer check and is undone by the rejection.
        assertTrue(shadowOf(service()).isForegroundStopped && shadowOf(service()).notificationShouldRemoved)

        // With a magnetometer added, the next attempt reaches foreground promotion, which is set
        // to throw.
        val magnetometer = rig.sensor()
        shadowOf(service()).setThrowInStartForeground(IllegalStateException("background start"))
        assertRejected(rig.record(), RecordingStartRejectReason.FOREGROUND_PROMOTION_FAILED)
        shadowOf(service()).setThrowInStartForeground(null)
        // Forced listener failure yields the registration rejection; it is switched off again so
        // later attempts can register.
        rig.sensors.setForceListenersToFail(true)
        assertRejected(rig.record(), RecordingStartRejectReason.MAGNETOMETER_REGISTRATION_FAILED)
        rig.sensors.setForceListenersToFail(false)

        // No event has been sent yet, so this attempt stays waiting for its first magnetometer
        // event.
        val silent = rig.record()
        assertEquals(RecordingStartPhase.WAITING_MAGNETOMETER_EVENT, rig.last.startPhase)
        // An event stamped before the registration does not confirm the sensor.
        rig.mag(magnetometer, 48.0, atNs = SystemClock.elapsedRealtimeNanos() - 1_000_000L)
        assertEquals(RecordingStartPhase.WAITING_MAGNETOMETER_EVENT, rig.last.startPhase)
        // Six seconds pass with no event that counts, and the waiting attempt ends rejected for no
        // events.
        rig.idle(Duration.ofSeconds(6))
        assertRejected(silent, RecordingStartRejectReason.MAGNETOMETER_NO_EVENTS)

        val destroyed = rig.record()
        // Destroying the service while an attempt waits rejects that attempt and leaves recording
        // false.
        rig.host.destroy(FieldMonitorService::class.java)
        assertRejected(destroyed, RecordingStartRejectReason.SERVICE_DESTROYED)
        assertFalse(rig.last.recording)
    }

    @Test
    fun aSecondAttemptIsReplayedOrRejectedWhileTheFirstRuns() {
        val magnetometer = rig.sensor()
        rig.grantLocation()
        val first = rig.record()
        // The same attempt delivered twice starts nothing new.
        rig.record(attempt = first)
        // A replayed attempt keeps the first attempt's id and phase instead of being rejected.
        assertEquals(first.attemptId, rig.last.startAttemptId)
        assertEquals(RecordingStartPhase.WAITING_MAGNETOMETER_EVENT, rig.last.startPhase)
        assertRejected(rig.record(), RecordingStartRejectReason.START_IN_PROGRESS)

        // Two seconds of walk supply events that confirm the magnetometer, so the first attempt
        // becomes the recording.
        rig.walk(magnetometer, 2)
        assertTrue(rig.last.recording)
        assertEquals(first.attemptId, rig.last.startAttemptId)
        assertRejected(rig.record(), RecordingStartRejectReason.ALREADY_RECORDING)
        rig.walk(magnetometer, 1)
        assertTrue(rig.last.recording)
        // 30 is three walked seconds times ten samples each.
        assertEquals(30, rig.last.magSamples)
    }

    @Test
    fun theCheckpointFoundAtStartDecidesHowRecordingStarts() {
        val calibrated = rig.sensor()
        val uncalibrated = rig.sensor(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED)
        rig.grantLocation()
        val saved = saveCheckpoint()
        // Starting monitoring finds the saved checkpoint and offers recovery; a new session is
        // rejected while that recovery is pending.
        rig.send(FieldMonitorService.ACTION_START_MONITORING)
        assertTrue(rig.last.recoveryAvailable)
        assertRejected(rig.record(), RecordingStartRejectReason.RECOVERY_PENDING)
        assertEquals(saved.sessionId, rig.last.recoverySessionId)
        // The two mag samples come from the saved checkpoint.
        assertEquals(2, rig.last.recoveryMagSamples)
        // Discarding deletes the file, so the resume that follows has nothing to load.
        rig.send(FieldMonitorService.ACTION_DISCARD_CHECKPOINT)
        assertFalse(rig.last.recoveryAvailable)
        assertFalse(checkpointFile().exists())
        assertRejected(rig.record(RecordingStartKind.RESUME_CHECKPOINT), RecordingStartRejectReason.CHECKPOINT_MISSING)

        // Resuming registers the checkpoint's sensor type ahead of the calibrated one.
        saveCheckpoint(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED)
        rig.record(RecordingStartKind.RESUME_CHECKPOINT)
        // A calibrated event does not confirm a resume whose checkpoint recorded the uncalibrated
        // type.
        rig.mag(calibrated, 48.0)
        assertEquals(RecordingStartPhase.WAITING_MAGNETOMETER_EVENT, rig.last.startPhase)
        rig.mag(uncalibrated, 48.0)
        assertEquals(RecordingStartPhase.RECORDING, rig.last.startPhase)
        assertEquals(saved.sessionId, rig.last.activeSessionId)
        // Three samples are the checkpoint's two plus the one uncalibrated event; the earlier
        // calibrated event added none.
        assertEquals(3, rig.last.magSamples)
        rig.send(FieldMonitorService.ACTION_DISCARD_CHECKPOINT)
        assertTrue("the active session's checkpoint stays", checkpointFile().exists())
        rig.send(FieldMonitorService.ACTION_STOP_RECORDING)
        checkpointFile().delete()

        // Three raw bytes at the checkpoint path cannot be read as a checkpoint, and the load
        // reports it as malformed.
        checkpointFile().writeBytes(byteArrayOf(1, 2, 3))
        // A new session needs the unreadable checkpoint acknowledged first, while a resume of it
        // is refused outright.
        assertRejected(rig.record(), RecordingStartRejectReason.UNREADABLE_CHECKPOINT_ACK_REQUIRED)
        assertEquals("recording_checkpoint_malformed", rig.last.recoveryUnreadableReason)
        assertRejected(rig.record(RecordingStartKind.RESUME_CHECKPOINT), RecordingStartRejectReason.CHECKPOINT_UNREADABLE)
        // Acknowledged, the session records without a checkpoint and leaves the unreadable one.
        rig.record(unreadableAcknowledged = true)
        rig.walk(calibrated, 6)
        assertTrue(rig.last.recording)
        assertTrue(rig.last.checkpointStorageWarning!!.contains("recording_checkpoint_malformed"))
        rig.send(FieldMonitorService.ACTION_STOP_RECORDING)
        assertNotNull(rig.last.lastPackagePath)
        // Building the package left the unreadable file byte for byte as written.
        assertArrayEquals(byteArrayOf(1, 2, 3), checkpointFile().readBytes())

        checkpointFile().delete()
        saveCheckpoint()
        // Without the AndroidKeyStore provider the checkpoint cannot be read, so the resume is
        // rejected with that reason; the next test's ServiceRig installs the provider again.
        Security.removeProvider("AndroidKeyStore")
        assertRejected(rig.record(RecordingStartKind.RESUME_CHECKPOINT), RecordingStartRejectReason.CHECKPOINT_STORAGE_UNAVAILABLE)
        assertEquals("Checkpoint storage unavailable (recording_checkpoint_keystore_unavailable).", rig.last.checkpointStorageWarning)
        // No recovery session is offered when the checkpoint storage itself cannot be opened.
        assertNull(rig.last.recoverySessionId)
    }

    @Test
    fun aStopWithoutAPackageClearsTheCheckpointOnlyAsThePlanSays() {
        val magnetometer = rig.sensor()
        rig.grantLocation()
        // The zone is centred on the rig's start point; six walked seconds move only 7.2 m north,
        // so the walk stays next to the centre.
        PackagePrivacyGuard.updateZones(rig.app, listOf(PrivacyZone("home", rig.lat, rig.lon, 100.0)))
        rig.record()
        rig.walk(magnetometer, 6)
        rig.send(FieldMonitorService.ACTION_STOP_RECORDING)
        // A strict zone touched drops the session and its raw data.
        assertEquals("No package: privacy_zone_strict_touch.", rig.last.recordStatus)
        // Absent shows the checkpoint went with the dropped session.
        assertEquals(RecordingCheckpointLoadState.Absent, RecordingCheckpointStore.load(rig.app))

        // Three bytes over the zone store file leave the zones unreadable for the next stop.
        File(rig.app.filesDir, PrivacyZoneStore.STORAGE_RELATIVE_PATH).writeBytes(byteArrayOf(9, 9, 9))
        rig.record()
        rig.walk(magnetometer, 6)
        rig.send(FieldMonitorService.ACTION_STOP_RECORDING)
        // Zones that cannot be read make no package, and the session stays for a later stop.
        assertEquals("No package: privacy zones unavailable (privacy_zone_store_unavailable).", rig.last.recordStatus)
        // The checkpoint still loads as valid so a later stop can use it, and no package file was
        // written.
        assertTrue(RecordingCheckpointStore.load(rig.app) is RecordingCheckpointLoadState.PresentValid)
        assertTrue(rig.packages().isEmpty())
    }
}
