/*
 * Runs a started Android service that watches the magnetometer, GPS and battery, walks a recording
 * start through a chain of phases, and turns a finished session into a privacy-planned package.
 * Commands arrive as intents in onStartCommand, and sensor, location and battery callbacks feed
 * the same handlers. Every state change goes through update, which derives a new RecordingSnapshot
 * from the companion's current one and publishes it to the observers. A start is validated,
 * promoted to foreground and parked in pendingStart. Only the first qualifying event from the
 * chosen magnetometer creates the Session, which then writes checkpoints until stop builds the
 * package.
 */
package com.obvovan.fieldmonitor

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import com.obvovan.fieldmonitor.core.DistortionAura
import com.obvovan.fieldmonitor.core.LocationFix
import com.obvovan.fieldmonitor.core.MagSample
import com.obvovan.fieldmonitor.core.MagpkgWriter
import com.obvovan.fieldmonitor.core.PrivacyPackageCommitter
import com.obvovan.fieldmonitor.core.PrivacyPackagePlan
import com.obvovan.fieldmonitor.core.PrivacyZoneLoadState
import com.obvovan.fieldmonitor.core.PrivacyZonePolicy
import com.obvovan.fieldmonitor.core.RecordingQuality
import com.obvovan.fieldmonitor.core.SensorHealth
import com.obvovan.fieldmonitor.core.cellIndexFor
import com.obvovan.fieldmonitor.core.filterLocationFixes
import java.io.File
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Live monitoring of the magnetometer, location and battery, and recording of sessions into
 * privacy-filtered packages. Every callback runs on the main thread, and every change is published
 * as a new RecordingSnapshot to the observers there.
 */
class FieldMonitorService : Service() {
    /**
     * The session being recorded. Sample and fix times are epoch milliseconds, both taken from the
     * elapsed-realtime stamps of the sensor events and fixes, so samples fall between the right
     * fixes while the cells still get their month.
     */
    private class Session(
        val sessionId: String,
        val consentAcknowledged: Boolean,
        val consentPolicyVersion: String,
        val vehicleGrid: Boolean,
        val recordingMagType: Int,
        /** Recording time already spent before this service resumed the session. */
        val priorElapsedMs: Long,
        /** False when the session started without a checkpoint of its own. */
        val checkpointing: Boolean,
        val magSamples: MutableList<MagSample>,
        val locationFixes: MutableList<LocationFix>,
        val anchorObservations: MutableList<AnchorObservation>,
    ) {
        /**
         * Taken when the Session object is built in enterRecording, so elapsedMs counts from the
         * confirming event and adds the restored priorElapsedMs on top.
         */
        val startedElapsedMs = SystemClock.elapsedRealtime()
        /**
         * Negative infinity makes the first maybeCheckpoint call always write, because any sample
         * time minus it exceeds the interval.
         */
        var lastCheckpointMs = Double.NEGATIVE_INFINITY
        /**
         * Both sizes are fixed by vehicleGrid for the whole session. cellSizeDeg places cell ids
         * and centres, and cellSizeM is copied into each SessionCell and passed to the package
         * plan.
         */
        val cellSizeDeg: Double
            get() = if (vehicleGrid) MagpkgWriter.VEHICLE_CELL_SIZE_DEG else MagpkgWriter.WALKING_CELL_SIZE_DEG
        val cellSizeM: Double
            get() = if (vehicleGrid) MagpkgWriter.VEHICLE_CELL_SIZE_M else MagpkgWriter.WALKING_CELL_SIZE_M
        /**
         * Keyed by cell id in insertion order, so each cell appears once and fixStats lists cells
         * in the order the session first reached them.
         */
        val cells = linkedMapOf<String, SessionCell>()

        /**
         * Example: a checkpoint restored with 60000 ms, plus 10000 ms since this Session was
         * built, gives 70000 ms.
         */
        fun elapsedMs(): Long = priorElapsedMs + (SystemClock.elapsedRealtime() - startedElapsedMs)

        /** Adds the grid cell that holds the fix; ids count cells from -90 lat / -180 lon. */
        fun addCell(fix: LocationFix) {
            val (latIndex, lonIndex) = cellIndexFor(fix.lat, fix.lon, cellSizeDeg)
            // Example with a cell size of 0.001 degrees and indices (90000, 180000): the id is
            // fl_90000_180000 and the centre is lat -90 + 90000.5 * 0.001 = 0.0005, lon -180 +
            // 180000.5 * 0.001 = 0.0005.
            val cellId = "fl_${latIndex}_$lonIndex"
            // getOrPut keeps the first SessionCell for an id, so later fixes in the same cell
            // change nothing.
            cells.getOrPut(cellId) {
                SessionCell(
                    cellId = cellId,
                    lat = -90.0 + (latIndex + 0.5) * cellSizeDeg,
                    lon = -180.0 + (lonIndex + 0.5) * cellSizeDeg,
                    sizeM = cellSizeM,
                )
            }
        }
    }

    /** What a start carries from validation to the first magnetometer event. */
    private class PendingStart(
        val attempt: RecordingStartAttempt,
        val restored: RecordingCheckpoint?,
        val checkpointing: Boolean,
    )

    /**
     * Main-looper handler used only to post and cancel the magnetometer confirmation timeout.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var sensorManager: SensorManager
    private lateinit var locationManager: LocationManager
    /**
     * Guards startMonitoring so the monitor listener and battery receiver are registered once per
     * service instance.
     */
    private var monitoring = false
    /**
     * locationRequested and batteryRegistered tell onDestroy which registrations exist to undo.
     */
    private var locationRequested = false
    private var batteryRegistered = false
    /**
     * Set only after startForeground returns, and read by endCapture to decide whether to leave
     * the foreground.
     */
    private var foreground = false
    /**
     * Id of the last attempt that passed the command disposition. Nothing in this service clears
     * it, so later snapshots of a rejected or finished start still name it.
     */
    private var activeAttemptId: String? = null
    /**
     * Start state machine shared by every command handler. reject, stopRecording, enterRecording
     * and setPhase are the only writers.
     */
    private var activePhase = RecordingStartPhase.IDLE
    /**
     * Filled once validation passes, consumed by enterRecording, and dropped by reject or by a
     * stop during the start.
     */
    private var pendingStart: PendingStart? = null
    private var recordingSensor: Sensor? = null
    /**
     * Elapsed-realtime nanoseconds at registration, passed to RecordingStartPolicy for the
     * confirming event check.
     */
    private var confirmationAfterNs = 0L
    /**
     * Non-null exactly from enterRecording until stopRecording or onDestroy. Most branches test it
     * to tell recording from idle.
     */
    private var session: Session? = null

    // Live magnetometer stream: the monitored sensor, or the recording sensor while recording.
    private var liveType: Int? = null
    /**
     * Count and first stamp of the current stream, used by SensorHealth.sampleRateHz.
     * resetLiveStream zeroes both.
     */
    private var liveCount = 0L
    private var liveFirstNs: Long? = null
    private var aura = DistortionAura.Tracker()
    /**
     * Epoch ms of the previous magnetometer sample, used to detect and size gaps. Null means the
     * next sample opens the stream and cannot be a gap.
     */
    private var lastMagMs: Double? = null
    /** One offset per session keeps the spacing of its stamps exact, whatever the wall clock does. */
    private var epochOffsetMs = 0.0
    /**
     * Epoch-ms stamps of fixes with accuracy within GOOD_FIX_HACC_M, oldest first, pruned to the
     * last RECENT_FIX_WINDOW_MS by onLocation.
     */
    private val recentGoodFixMs = ArrayDeque<Double>()

    /**
     * Posted by beginMagnetometerConfirmation. enterRecording, reject, endCapture and onDestroy
     * cancel it, so it fires only when no qualifying event came within
     * MAGNETOMETER_CONFIRMATION_TIMEOUT_MS.
     */
    private val confirmationTimeout = Runnable {
        reject(RecordingStartRejectReason.MAGNETOMETER_NO_EVENTS)
    }

    /**
     * Registered by startMonitoring for the default calibrated magnetometer and kept registered
     * through recording.
     */
    private val monitorListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            // While recording, the recording sensor feeds the live values instead.
            if (session == null) onMagnetometerEvent(event)
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
    }

    /**
     * Registered only on the recording sensor. Events that fail validation while waiting are
     * dropped, and the timeout rejects the start if none qualify.
     */
    private val recordingListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            if (activePhase == RecordingStartPhase.WAITING_MAGNETOMETER_EVENT) {
                // Recording begins with the first event that proves the chosen sensor delivers.
                if (!RecordingStartPolicy.validMagnetometerEvent(
                        eventSensorType = event.sensor.type,
                        requiredSensorType = recordingSensor?.type,
                        valueCount = event.values.size,
                        eventTimestampNs = event.timestamp,
                        confirmationAfterNs = confirmationAfterNs,
                    )
                ) return
                // enterRecording sets session when a start is pending, so the confirming event
                // itself falls through and becomes the session's first sample.
                enterRecording()
            }
            // Events after a reject or stop, before unregistration, find no session and are
            // ignored.
            if (session != null) onMagnetometerEvent(event)
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
    }

    /**
     * Updates are delivered on the main looper passed to requestLocationUpdates in
     * ensureLocationUpdates.
     */
    private val locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) = onLocation(location)
        override fun onProviderEnabled(provider: String) = Unit
        override fun onProviderDisabled(provider: String) = Unit
        @Deprecated("Deprecated Android callback retained for old provider compatibility")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
    }

    private val batteryReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Every battery broadcast replaces only the battery text of the snapshot.
            update { it.copy(batteryText = batteryText(intent)) }
        }
    }

    /**
     * Binding is not offered; the service is driven only by start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        DiagnosticsLog.initialize(this)
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Taken here so monitoring events before any recording already get epoch stamps.
        takeEpochOffset()
        // A new service starts from the idle state; observers registered before it stay.
        publish(RecordingSnapshot())
    }

    /**
     * START_NOT_STICKY on every path means the system does not recreate the service after killing
     * it, so a null intent carries no command and is ignored.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent == null) return START_NOT_STICKY
        when (intent.action) {
            ACTION_START_MONITORING -> startMonitoring()
            ACTION_START_RECORDING -> startRecording(intent)
            ACTION_STOP_RECORDING -> stopRecording()
            ACTION_DISCARD_CHECKPOINT -> discardCheckpoint()
            ACTION_ADD_ANCHOR -> addAnchor(intent.getStringExtra(EXTRA_ANCHOR_ID))
            else -> DiagnosticsLog.warn(DiagnosticsSubsystem.APP, "service command ignored action=${intent.action}")
        }
        return START_NOT_STICKY
    }

    /**
     * Order matters: the timeout is cancelled and the checkpoint written while the session still
     * exists, then listeners and receivers are released, and only then is recovery reloaded for
     * the final snapshot.
     */
    override fun onDestroy() {
        handler.removeCallbacks(confirmationTimeout)
        val interrupted = session
        if (interrupted != null) {
            // The last checkpoint is what a later RESUME_CHECKPOINT restores.
            writeCheckpoint(interrupted)
            DiagnosticsLog.warn(DiagnosticsSubsystem.RECORDING, "recording interrupted by service destroy")
        } else if (activePhase.serviceCaptureActive) {
            reject(RecordingStartRejectReason.SERVICE_DESTROYED)
        }
        session = null
        sensorManager.unregisterListener(recordingListener)
        sensorManager.unregisterListener(monitorListener)
        if (locationRequested) locationManager.removeUpdates(locationListener)
        if (batteryRegistered) unregisterReceiver(batteryReceiver)
        // Reloaded only after an interrupted recording, so the published recovery fields reflect
        // what the store holds after the final write.
        val recovery = if (interrupted != null) RecordingCheckpointStore.load(this) else null
        update { snapshot ->
            val stopped = snapshot.copy(monitoring = false, recording = false, activeSessionId = null)
            if (recovery == null) stopped
            else withRecovery(stopped.copy(startPhase = RecordingStartPhase.INTERRUPTED), recovery)
        }
        super.onDestroy()
    }

    private fun startMonitoring() {
        if (!monitoring) {
            monitoring = true
            // A missing or unregistrable magnetometer does not stop monitoring; battery and GPS
            // still start.
            val magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
            if (magnetometer == null ||
                !sensorManager.registerListener(monitorListener, magnetometer, SensorManager.SENSOR_DELAY_GAME)
            ) {
                DiagnosticsLog.warn(DiagnosticsSubsystem.RECORDING, "monitoring without magnetometer")
            }
            // ACTION_BATTERY_CHANGED is sticky, so registerReceiver returns the last battery
            // intent and the text is filled at once instead of waiting for a change.
            val sticky = registerReceiver(batteryReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            batteryRegistered = true
            DiagnosticsLog.info(DiagnosticsSubsystem.APP, "monitoring started")
            // Recovery is not offered while a start or recording owns the checkpoint.
            val idle = session == null && !activePhase.serviceCaptureActive
            // A checkpoint left by an interrupted recording is offered as soon as monitoring starts.
            val recovery = if (idle) RecordingCheckpointStore.load(this) else null
            update { snapshot ->
                val next = snapshot.copy(
                    monitoring = true,
                    batteryText = sticky?.let(::batteryText) ?: snapshot.batteryText,
                )
                if (recovery == null) next else withRecovery(next, recovery)
            }
        }
        // Called outside the guard so location permission granted after the first start is picked
        // up by a later start command.
        ensureLocationUpdates()
    }

    /** Asks for GPS fixes once the location permission is there; a later start tries again. */
    private fun ensureLocationUpdates() {
        if (locationRequested || !hasLocationPermission()) return
        try {
            // minTime LOCATION_INTERVAL_MS with minDistance 0, so fixes keep coming while standing
            // still.
            locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                LOCATION_INTERVAL_MS,
                0f,
                locationListener,
                Looper.getMainLooper(),
            )
            locationRequested = true
        } catch (error: RuntimeException) {
            // SecurityException and IllegalArgumentException (no GPS provider) both land here.
            DiagnosticsLog.warn(DiagnosticsSubsystem.GPS, "location updates unavailable", error)
        }
    }

    private fun hasLocationPermission(): Boolean =
        checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    private fun startRecording(intent: Intent) {
        val attempt = attemptFrom(intent)
        // An unparseable attempt touches neither activeAttemptId nor activePhase; only the
        // published snapshot shows the rejection.
        if (attempt == null) {
            DiagnosticsLog.warn(DiagnosticsSubsystem.RECORDING, "recording start rejected reason=ATTEMPT_INVALID")
            update {
                it.copy(
                    startAttemptId = intent.getStringExtra(EXTRA_ATTEMPT_ID),
                    startPhase = RecordingStartPhase.REJECTED,
                    startRejectReason = RecordingStartRejectReason.ATTEMPT_INVALID,
                )
            }
            return
        }
        // Only ACCEPT goes on; the other dispositions leave the active attempt and its phase
        // untouched.
        when (
            RecordingStartPolicy.commandDisposition(activeAttemptId, activePhase, session != null, attempt.attemptId)
        ) {
            RecordingStartCommandDisposition.ACCEPT -> Unit
            // The same attempt delivered twice gets the current state again and starts nothing.
            RecordingStartCommandDisposition.REPLAY_ACTIVE -> return publish(current)
            RecordingStartCommandDisposition.REJECT_START_IN_PROGRESS ->
                return rejectOther(attempt, RecordingStartRejectReason.START_IN_PROGRESS)
            RecordingStartCommandDisposition.REJECT_ALREADY_RECORDING ->
                return rejectOther(attempt, RecordingStartRejectReason.ALREADY_RECORDING)
        }
        // From here every failure goes through reject, which ends the capture and marks this
        // attempt REJECTED.
        activeAttemptId = attempt.attemptId
        setPhase(RecordingStartPhase.REQUEST_ACCEPTED)
        // The version must equal the writer's current notice version exactly, so a missing extra,
        // read as an empty string by attemptFrom, fails here.
        if (!attempt.consentAcknowledged || attempt.consentPolicyVersion != MagpkgWriter.NOTICE_POLICY_VERSION) {
            return reject(RecordingStartRejectReason.CONSENT_MISSING_OR_STALE)
        }
        if (!hasLocationPermission()) return reject(RecordingStartRejectReason.LOCATION_PERMISSION_MISSING)
        // Monitoring, battery and GPS are brought up before foreground promotion, so a recording
        // never runs without them registered.
        startMonitoring()
        try {
            // Any Exception thrown while going to the foreground ends the start; foreground stays
            // false, so endCapture does not call stopForeground.
            promoteToForeground()
        } catch (error: Exception) {
            DiagnosticsLog.error(DiagnosticsSubsystem.RECORDING, "foreground promotion failed", error)
            return reject(RecordingStartRejectReason.FOREGROUND_PROMOTION_FAILED)
        }
        // Two phases are published back to back, so observers see FOREGROUND_ACTIVE before
        // VALIDATING.
        setPhase(RecordingStartPhase.FOREGROUND_ACTIVE)
        setPhase(RecordingStartPhase.VALIDATING)
        // One load serves both the recovery fields in the snapshot and the start decision below.
        // withRecovery also resets checkpointStorageWarning, and the no-checkpoint warning further
        // down is set after it.
        val state = RecordingCheckpointStore.load(this)
        update { withRecovery(it, state) }
        val pending = when (attempt.kind) {
            // A new session never takes restored data. The decision only chooses whether it writes
            // checkpoints of its own or is refused.
            RecordingStartKind.NEW_SESSION -> when (RecordingCheckpointStartPolicy.decide(state, attempt.unreadableAcknowledged)) {
                RecordingCheckpointStartDecision.START_WITH_CHECKPOINT -> PendingStart(attempt, null, true)
                RecordingCheckpointStartDecision.REQUIRE_RECOVERY_ACTION ->
                    return reject(RecordingStartRejectReason.RECOVERY_PENDING)
                RecordingCheckpointStartDecision.REQUIRE_UNREADABLE_ACKNOWLEDGEMENT ->
                    return reject(RecordingStartRejectReason.UNREADABLE_CHECKPOINT_ACK_REQUIRED)
                RecordingCheckpointStartDecision.START_WITHOUT_CHECKPOINT -> PendingStart(attempt, null, false)
            }
            // A resume needs a readable checkpoint; every other load state maps to its own reject
            // reason.
            RecordingStartKind.RESUME_CHECKPOINT -> when (state) {
                is RecordingCheckpointLoadState.PresentValid -> PendingStart(attempt, state.checkpoint, true)
                RecordingCheckpointLoadState.Absent -> return reject(RecordingStartRejectReason.CHECKPOINT_MISSING)
                is RecordingCheckpointLoadState.Unreadable ->
                    return reject(RecordingStartRejectReason.CHECKPOINT_UNREADABLE)
                is RecordingCheckpointLoadState.StorageInitFailure ->
                    return reject(RecordingStartRejectReason.CHECKPOINT_STORAGE_UNAVAILABLE)
            }
        }
        // Without a checkpoint the session still records, and the warning tells the user that an
        // interruption loses it.
        if (!pending.checkpointing) {
            DiagnosticsLog.warn(
                DiagnosticsSubsystem.RECORDING,
                "recording without checkpoint reason=${state.failureReasonCode()}",
                state.failureCause(),
            )
            update {
                it.copy(
                    checkpointStorageWarning = "Recording without a checkpoint (${state.failureReasonCode()}): " +
                        "an interruption loses this session.",
                )
            }
        }
        // Stored before the listener registers, because enterRecording returns without effect when
        // no start is pending.
        pendingStart = pending
        // A resumed session prefers the magnetometer type it was recorded with. A returned reason
        // rejects the start at once.
        beginMagnetometerConfirmation(pending.restored?.recordingMagType)?.let { reason -> reject(reason) }
    }

    private fun attemptFrom(intent: Intent): RecordingStartAttempt? {
        val attemptId = intent.getStringExtra(EXTRA_ATTEMPT_ID)
        val attemptRef = intent.getStringExtra(EXTRA_ATTEMPT_REF)
        // The kind must equal an enum name exactly; any other string makes the attempt invalid.
        val kind = RecordingStartKind.entries.firstOrNull { it.name == intent.getStringExtra(EXTRA_START_KIND) }
        if (attemptId == null || attemptRef == null || kind == null ||
            !RecordingStartPolicy.isValidAttemptId(attemptId) ||
            !RecordingStartPolicy.isValidAttemptRef(attemptRef)
        ) return null
        // Grid and acknowledgement flags default to false when absent. phase and dispatchPerformed
        // are fixed here rather than read from the intent.
        return RecordingStartAttempt(
            attemptId = attemptId,
            attemptRef = attemptRef,
            kind = kind,
            vehicleGrid = intent.getBooleanExtra(EXTRA_VEHICLE_GRID, false),
            consentAcknowledged = intent.getBooleanExtra(EXTRA_CONSENT_ACKNOWLEDGED, false),
            consentPolicyVersion = intent.getStringExtra(EXTRA_CONSENT_POLICY_VERSION).orEmpty(),
            unreadableAcknowledged = intent.getBooleanExtra(EXTRA_UNREADABLE_ACKNOWLEDGED, false),
            phase = RecordingStartPhase.DISPATCHED,
            dispatchPerformed = true,
        )
    }

    private fun promoteToForeground() {
        val notifications = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel with an id that already exists does not add a second channel, so this
        // runs on every start.
        notifications.createNotificationChannel(
            NotificationChannel(NOTIFICATION_CHANNEL, "Recording", NotificationManager.IMPORTANCE_LOW),
        )
        val notification = Notification.Builder(this, NOTIFICATION_CHANNEL)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("FieldMonitor is recording")
            .setContentText("Magnetometer and location are recorded until you stop.")
            .setOngoing(true)
            .build()
        // From Android Q the location foreground type is passed so location access continues while
        // recording in the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        foreground = true
    }

    /**
     * Registers the recording listener on the first magnetometer type present, the preferred type
     * (a resumed checkpoint's) first; returns the reason when none can deliver.
     */
    private fun beginMagnetometerConfirmation(preferredType: Int?): RecordingStartRejectReason? {
        setPhase(RecordingStartPhase.MAGNETOMETER_REGISTERING)
        // sortedWith is stable, so types the comparator treats as equal keep the calibrated-first
        // order of MAGNETOMETER_TYPES; the first type the device has wins.
        val sensor = MAGNETOMETER_TYPES
            .sortedWith(PreferredFirstComparator<Int>(preferredType))
            .firstNotNullOfOrNull { type -> sensorManager.getDefaultSensor(type) }
            ?: return RecordingStartRejectReason.NO_MAGNETOMETER
        // Only events stamped after registration confirm, so a queued old event cannot.
        confirmationAfterNs = SystemClock.elapsedRealtimeNanos()
        // Set before registering, so if registration fails, reject's endCapture still unregisters
        // and restores the monitored stream.
        recordingSensor = sensor
        if (!sensorManager.registerListener(recordingListener, sensor, SensorManager.SENSOR_DELAY_GAME)) {
            return RecordingStartRejectReason.MAGNETOMETER_REGISTRATION_FAILED
        }
        setPhase(RecordingStartPhase.WAITING_MAGNETOMETER_EVENT)
        // If no event passes validation within the timeout, confirmationTimeout rejects with
        // MAGNETOMETER_NO_EVENTS.
        handler.postDelayed(confirmationTimeout, MAGNETOMETER_CONFIRMATION_TIMEOUT_MS)
        return null
    }

    private fun enterRecording() {
        handler.removeCallbacks(confirmationTimeout)
        // Without a pending start, after a stop or reject, nothing is created.
        val pending = pendingStart ?: return
        pendingStart = null
        // Retaken so a new session's stamps are anchored to the wall clock at its start; restored
        // samples keep their stored times.
        takeEpochOffset()
        val restored = pending.restored
        val attempt = pending.attempt
        val next = Session(
            sessionId = restored?.sessionId ?: UUID.randomUUID().toString(),
            consentAcknowledged = attempt.consentAcknowledged,
            consentPolicyVersion = attempt.consentPolicyVersion,
            // A resumed session keeps the grid it was recorded on.
            vehicleGrid = restored?.activeGridVehicle ?: attempt.vehicleGrid,
            recordingMagType = recordingSensor?.type ?: Sensor.TYPE_MAGNETIC_FIELD,
            priorElapsedMs = restored?.elapsedMs ?: 0L,
            checkpointing = pending.checkpointing,
            magSamples = restored?.magSamples.orEmpty().toMutableList(),
            locationFixes = restored?.locationFixes.orEmpty().toMutableList(),
            anchorObservations = restored?.anchorObservations.orEmpty().toMutableList(),
        )
        // Cells are not stored in the checkpoint, so a resumed session rebuilds them from its
        // restored fixes through the same filter new fixes pass.
        filterLocationFixes(next.locationFixes).forEach(next::addCell)
        session = next
        activePhase = RecordingStartPhase.RECORDING
        // The session's counters replace the monitoring ones; a resumed session continues its own.
        resetLiveStream(next.recordingMagType)
        // resetLiveStream cleared lastMagMs; setting it to the last restored sample lets the first
        // new sample be measured against it, so the pause before a resume can count as a gap under
        // RecordingQuality.isMagGap.
        lastMagMs = next.magSamples.lastOrNull()?.timeMs
        update {
            fixStats(
                it.copy(
                    recording = true,
                    startAttemptId = activeAttemptId,
                    startPhase = RecordingStartPhase.RECORDING,
                    startRejectReason = null,
                    activeSessionId = next.sessionId,
                    activeConsentAcknowledged = next.consentAcknowledged,
                    activeConsentPolicyVersion = next.consentPolicyVersion,
                    activeGridVehicle = next.vehicleGrid,
                    activeGridLabel = gridLabel(next.vehicleGrid),
                    magSamples = next.magSamples.size,
                    gapCount = restored?.gapCount ?: 0,
                    longestGapS = restored?.longestGapS ?: 0.0,
                    anchorStatus = anchorStatus(next),
                    recoveryAvailable = false,
                    recoverySessionId = null,
                    recoveryMagSamples = 0,
                    recoveryLocationFixes = 0,
                ),
                next,
            )
        }
        DiagnosticsLog.info(
            DiagnosticsSubsystem.RECORDING,
            "recording started kind=${attempt.kind} magType=${next.recordingMagType} vehicleGrid=${next.vehicleGrid}",
        )
        // Written at once, not after the interval, so even a session interrupted within seconds
        // has a checkpoint with its session id.
        writeCheckpoint(next)
    }

    private fun onMagnetometerEvent(event: SensorEvent) {
        val values = event.values
        // Events with fewer than three values are ignored entirely, including in the rate and
        // sample counts.
        if (values.size < 3) return
        val type = event.sensor.type
        // A change of sensor type, as at recording entry or after endCapture, restarts rate, aura
        // and gap tracking for the new stream.
        if (type != liveType) resetLiveStream(type)
        val timeMs = epochMs(event.timestamp)
        liveCount += 1
        if (liveFirstNs == null) liveFirstNs = event.timestamp
        val norm = SensorHealth.vectorNorm(values)
        // A null norm still goes to the tracker, so the reading can reflect a missing value.
        val reading = aura.add(norm?.toDouble())
        val gap = RecordingQuality.isMagGap(lastMagMs, timeMs)
        // Seconds since the previous sample; used only when isMagGap reports a gap.
        val gapS = lastMagMs?.let { (timeMs - it) / 1000.0 } ?: 0.0
        lastMagMs = timeMs
        val active = session
        // Non-finite values still update the live display and counts but are never added to the
        // session.
        if (active != null && values.take(3).all { it.isFinite() }) {
            active.magSamples += MagSample(timeMs, values[0].toDouble(), values[1].toDouble(), values[2].toDouble())
        }
        val rate = SensorHealth.sampleRateHz(liveCount, liveFirstNs, event.timestamp)
        val card = SensorCardState(
            key = type,
            title = if (type == Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED) "Magnetometer (uncalibrated)" else "Magnetometer",
            detail = "class ${reading.magneticClass}; aura ${reading.auraClass}; ${reading.baselineState}" +
                (reading.baselineUt?.let { " ${format1(it)} uT" } ?: "") +
                "; ${reading.stability}" +
                (rate?.let { "; ${format1(it)} Hz" } ?: ""),
            value = norm?.let { "${format1(it.toDouble())} uT" } ?: "n/a",
        )
        update { snapshot ->
            snapshot.copy(
                magSamples = active?.magSamples?.size ?: (snapshot.magSamples + 1),
                gapCount = snapshot.gapCount + if (gap) 1 else 0,
                longestGapS = if (gap) maxOf(snapshot.longestGapS, gapS) else snapshot.longestGapS,
                latestMagMagnitudeUt = norm?.toDouble() ?: snapshot.latestMagMagnitudeUt,
                latestMagReadingElapsedMs = event.timestamp / 1_000_000L,
                magnitudeHistoryUt = if (norm == null) snapshot.magnitudeHistoryUt
                else (snapshot.magnitudeHistoryUt + norm.toDouble()).takeLast(HISTORY_SIZE),
                sensorCards = listOf(card),
                elapsedS = active?.let { it.elapsedMs() / 1000 } ?: snapshot.elapsedS,
            )
        }
        // Magnetometer and location events share one lastCheckpointMs, so whichever arrives past
        // the interval writes the checkpoint.
        if (active != null) maybeCheckpoint(active, timeMs)
    }

    /** Starts counting a new stream: the rate, aura baseline and gaps belong to one sensor. */
    private fun resetLiveStream(type: Int) {
        liveType = type
        liveCount = 0
        liveFirstNs = null
        aura = DistortionAura.Tracker()
        lastMagMs = null
    }

    private fun onLocation(location: Location) {
        // An elapsedRealtimeNanos of 0 means the fix has no elapsed stamp, so the arrival time
        // stands in.
        val elapsedNs = if (location.elapsedRealtimeNanos > 0L) location.elapsedRealtimeNanos else SystemClock.elapsedRealtimeNanos()
        val timeMs = epochMs(elapsedNs)
        val haccM = if (location.hasAccuracy()) location.accuracy.toDouble() else null
        val speedMps = if (location.hasSpeed()) location.speed.toDouble() else null
        // Example: good fixes at 0, 4000 and 12000 ms. At 12000 the 0 entry is removed (12000 >
        // 10000) and 4000 stays (8000), leaving two. Pruning runs on every fix, good or not.
        if (haccM != null && haccM <= GOOD_FIX_HACC_M) recentGoodFixMs.addLast(timeMs)
        while (recentGoodFixMs.isNotEmpty() && timeMs - recentGoodFixMs.first() > RECENT_FIX_WINDOW_MS) {
            recentGoodFixMs.removeFirst()
        }
        val active = session
        // A fix without accuracy cannot be placed in a cell, so it is shown but not recorded.
        val fix = haccM?.let {
            LocationFix(
                timeMs = timeMs,
                lat = location.latitude,
                lon = location.longitude,
                altitudeM = if (location.hasAltitude()) location.altitude else null,
                horizontalAccuracyM = it,
                speedMps = speedMps ?: 0.0,
            )
        }
        if (active != null && fix != null && fix.isValidCheckpointValue()) {
            active.locationFixes += fix
            // Only a fix the package can use marks a cell.
            if (filterLocationFixes(listOf(fix)).isNotEmpty()) active.addCell(fix)
        }
        // The snapshot always shows the latest location, even a fix the session did not store.
        update { snapshot ->
            val next = snapshot.copy(
                lastLat = location.latitude,
                lastLon = location.longitude,
                lastHaccM = haccM,
                lastSpeedMps = speedMps,
                lastLocationElapsedMs = elapsedNs / 1_000_000L,
                goodRecentFixes = recentGoodFixMs.size,
                gpsReady = RecordingQuality.gpsReady(recentGoodFixMs.size),
            )
            if (active == null) next else fixStats(next, active)
        }
        if (active != null) maybeCheckpoint(active, timeMs)
    }

    /** The session's fix counts, its cells and whether it holds enough fixes to build. */
    private fun fixStats(snapshot: RecordingSnapshot, active: Session): RecordingSnapshot {
        // Sorted on a copy, so the session's own fix list keeps arrival order. All fixes are
        // rescanned on each call.
        val usable = filterLocationFixes(active.locationFixes.sortedBy(LocationFix::timeMs)).size
        return snapshot.copy(
            locationFixes = active.locationFixes.size,
            goodTotalFixes = active.locationFixes.count { it.horizontalAccuracyM <= GOOD_FIX_HACC_M },
            usableTotalFixes = usable,
            buildReady = RecordingQuality.buildReady(usable),
            sessionCells = active.cells.values.toList(),
            estimatedCells = active.cells.size,
            elapsedS = active.elapsedMs() / 1000,
        )
    }

    private fun maybeCheckpoint(active: Session, timeMs: Double) {
        // Example: a checkpoint at 1000 ms skips events at 5500 ms (4500 < 5000) and writes at
        // 6000 ms.
        if (timeMs - active.lastCheckpointMs >= CHECKPOINT_INTERVAL_MS) {
            active.lastCheckpointMs = timeMs
            writeCheckpoint(active)
        }
    }

    /** Saves the session so an interrupted recording can be resumed; a failure shows as a warning. */
    private fun writeCheckpoint(active: Session) {
        // A session started without a checkpoint never writes one, so its start warning stays in
        // the snapshot.
        if (!active.checkpointing) return
        val checkpoint = RecordingCheckpoint(
            sessionId = active.sessionId,
            consentAcknowledged = active.consentAcknowledged,
            consentPolicyVersion = active.consentPolicyVersion,
            activeGridVehicle = active.vehicleGrid,
            elapsedMs = active.elapsedMs(),
            recordingMagType = active.recordingMagType,
            gapCount = current.gapCount,
            longestGapS = current.longestGapS,
            magSamples = active.magSamples.toList(),
            locationFixes = active.locationFixes.toList(),
            anchorObservations = active.anchorObservations.toList(),
        )
        // The store answers with a load state; anything other than PresentValid counts as a failed
        // write.
        val state = RecordingCheckpointStore.write(this, checkpoint)
        val warning = if (state is RecordingCheckpointLoadState.PresentValid) null else {
            DiagnosticsLog.warn(
                DiagnosticsSubsystem.RECORDING,
                "checkpoint write failed reason=${state.failureReasonCode()}",
                state.failureCause(),
            )
            "Checkpoint not saved (${state.failureReasonCode()}): an interruption loses recent data."
        }
        // A successful write sets the warning to null, removing an earlier failure message.
        update { it.copy(checkpointStorageWarning = warning) }
    }

    private fun addAnchor(anchorId: String?) {
        val active = session
        val anchor = AnchorStore.anchors(this).firstOrNull { it.anchorId == anchorId }
        if (active == null || anchor == null) {
            DiagnosticsLog.warn(
                DiagnosticsSubsystem.ANCHORS,
                "anchor not recorded recording=${active != null} found=${anchor != null}",
            )
            update { it.copy(anchorStatus = if (active == null) "anchor not recorded: not recording" else "anchor not recorded: unknown anchor") }
            return
        }
        // The detection that created the anchor gives its confidence.
        val detection = AnchorStore.lastDetection(this)?.takeIf { it.tagId == anchor.tagId }
        val observation = AnchorObservation(
            anchorId = anchor.anchorId,
            tagId = anchor.tagId,
            orderIndex = active.anchorObservations.size,
            confidence = detection?.confidence ?: 0.0,
            coordinateMode = anchor.coordinateMode,
            lat = anchor.lat,
            lon = anchor.lon,
            haccM = anchor.haccM,
        )
        if (!observation.isValidCheckpointValue()) {
            DiagnosticsLog.warn(DiagnosticsSubsystem.ANCHORS, "anchor not recorded: invalid observation")
            update { it.copy(anchorStatus = "anchor not recorded: invalid anchor") }
            return
        }
        active.anchorObservations += observation
        DiagnosticsLog.info(DiagnosticsSubsystem.ANCHORS, "anchor observed order=${observation.orderIndex}")
        update { it.copy(anchorStatus = anchorStatus(active)) }
        // Saved at once rather than at the next interval, since anchors are rare and set by hand.
        writeCheckpoint(active)
    }

    private fun stopRecording() {
        val finished = session
        if (finished == null) {
            // A stop during the start abandons the start.
            if (activePhase.serviceCaptureActive) {
                pendingStart = null
                endCapture()
                activePhase = RecordingStartPhase.IDLE
                update { it.copy(startPhase = RecordingStartPhase.IDLE, startRejectReason = null) }
            }
            return
        }
        // The final checkpoint precedes the build, so a withheld or failed package leaves the
        // whole session resumable.
        writeCheckpoint(finished)
        session = null
        activePhase = RecordingStartPhase.IDLE
        endCapture()
        // Built after sensors stop and the foreground ends; the result only changes status fields
        // and keeps the previous path and summary when none is produced.
        val built = buildPackage(finished)
        update {
            it.copy(
                recording = false,
                startPhase = RecordingStartPhase.IDLE,
                activeSessionId = null,
                recordStatus = built.status,
                lastPackagePath = built.path ?: it.lastPackagePath,
                lastBuildSummary = built.summary ?: it.lastBuildSummary,
            )
        }
    }

    /**
     * Outcome of buildPackage as the status text plus, only for a built package, its path and
     * summary.
     */
    private class BuildResult(val status: String, val path: String? = null, val summary: BuildSummary? = null)

    /**
     * Plans the package against the privacy zones, writes and indexes it, keeps the newest five
     * ordinary packages, and clears the checkpoint when the plan says the raw session may go.
     */
    private fun buildPackage(finished: Session): BuildResult {
        val zones = when (val zoneState = PrivacyZoneStore.load(this)) {
            // With no zones configured the plan gets an empty list, so no zone limits the package.
            PrivacyZoneLoadState.NotConfigured -> emptyList()
            is PrivacyZoneLoadState.Ready -> zoneState.zones
            // Zones that cannot be read cannot be enforced: no package, and the checkpoint stays.
            is PrivacyZoneLoadState.Unavailable -> {
                DiagnosticsLog.warn(DiagnosticsSubsystem.PRIVACY, "package withheld reason=${zoneState.reasonCode}")
                return BuildResult("No package: privacy zones unavailable (${zoneState.reasonCode}).")
            }
        }
        return try {
            val plan = PrivacyZonePolicy.planPackage(
                magSamples = finished.magSamples,
                locationFixes = finished.locationFixes,
                anchorObservations = finished.anchorObservations,
                zones = zones,
                cellSizeDeg = finished.cellSizeDeg,
                cellSizeM = finished.cellSizeM,
                targetMagnitudeUt = MagpkgWriter.TARGET_MAGNITUDE_UT,
                noticeAcknowledged = finished.consentAcknowledged,
                noticePolicyVersion = finished.consentPolicyVersion,
            )
            when (plan) {
                is PrivacyPackagePlan.NoPackage -> {
                    // The checkpoint is cleared only when the plan allows dropping the raw session
                    // and the session wrote one.
                    if (plan.clearRawSession && finished.checkpointing) RecordingCheckpointStore.clear(this)
                    DiagnosticsLog.info(DiagnosticsSubsystem.PRIVACY, "no package reason=${plan.reasonCode}")
                    BuildResult("No package: ${plan.reasonCode}.")
                }
                is PrivacyPackagePlan.Ready -> {
                    // A random UUID name under filesDir/packages keeps packages from overwriting
                    // each other.
                    val target = File(File(filesDir, PACKAGE_DIRECTORY), "fieldmonitor_${UUID.randomUUID()}.magpkg")
                    // A null result from the committer becomes an IllegalStateException, handled
                    // by the catch below.
                    val file = checkNotNull(PrivacyPackageCommitter.write(plan, target))
                    val parsed = LocalPackageRepository.parseFile(file)
                    val index = LocalCellIndexStore.indexPackage(this, parsed)
                    // An index failure is logged only; the package still counts as built and the
                    // checkpoint is still cleared.
                    if (!index.success) {
                        DiagnosticsLog.warn(DiagnosticsSubsystem.MAP, "package not indexed reason=${index.reasonCode}")
                    }
                    PackagePrivacyGuard.prunePackages(this, KEEP_ORDINARY_PACKAGES)
                    if (finished.checkpointing) RecordingCheckpointStore.clear(this)
                    // The anchor count is taken from the plan's model, replacing the parsed
                    // summary's.
                    val summary = parsed.summary?.copy(anchors = plan.model.anchorObservations.size)
                    DiagnosticsLog.info(
                        DiagnosticsSubsystem.RECORDING,
                        "package built cells=${summary?.cells} verdict=${summary?.verdict}",
                    )
                    BuildResult(
                        status = "Package built: ${file.name}" +
                            (summary?.let { "; ${it.cells} cells, ${it.samples} samples, ${it.verdict}" } ?: ""),
                        path = file.absolutePath,
                        summary = summary,
                    )
                }
            }
        } catch (error: Exception) {
            // The checkpoint stays, so the session can be resumed and stopped again.
            DiagnosticsLog.error(DiagnosticsSubsystem.RECORDING, "package build failed", error)
            BuildResult("Package build failed: ${error.javaClass.simpleName}.")
        }
    }

    /**
     * Returns without effect while any start or recording is in progress.
     */
    private fun discardCheckpoint() {
        // The active session's checkpoint is not the user's to discard.
        if (session != null || activePhase.serviceCaptureActive) return
        RecordingCheckpointStore.clear(this)
        DiagnosticsLog.info(DiagnosticsSubsystem.RECORDING, "checkpoint discarded")
        // Reloading publishes what the store now reports, whether the clear left it absent or a
        // storage failure shows.
        update { withRecovery(it, RecordingCheckpointStore.load(this)) }
    }

    private fun setPhase(phase: RecordingStartPhase) {
        activePhase = phase
        // Each forward step clears an earlier reject reason in the snapshot.
        update { it.copy(startAttemptId = activeAttemptId, startPhase = phase, startRejectReason = null) }
    }

    /** Ends the active start in REJECTED with the reason. */
    private fun reject(reason: RecordingStartRejectReason) {
        DiagnosticsLog.warn(DiagnosticsSubsystem.RECORDING, "recording start rejected reason=$reason")
        handler.removeCallbacks(confirmationTimeout)
        // pendingStart is dropped before endCapture so a late event cannot enter recording.
        pendingStart = null
        endCapture()
        activePhase = RecordingStartPhase.REJECTED
        update {
            it.copy(startAttemptId = activeAttemptId, startPhase = RecordingStartPhase.REJECTED, startRejectReason = reason)
        }
    }

    /** Rejects a second attempt while the active one carries on. */
    private fun rejectOther(attempt: RecordingStartAttempt, reason: RecordingStartRejectReason) {
        DiagnosticsLog.warn(DiagnosticsSubsystem.RECORDING, "recording start rejected reason=$reason")
        // Leaves activePhase, pendingStart and sensors alone; the snapshot names the other attempt
        // until the next setPhase writes activeAttemptId back.
        update {
            it.copy(startAttemptId = attempt.attemptId, startPhase = RecordingStartPhase.REJECTED, startRejectReason = reason)
        }
    }

    private fun endCapture() {
        handler.removeCallbacks(confirmationTimeout)
        // Only while a recording sensor is held; a start rejected before registration skips this.
        if (recordingSensor != null) {
            sensorManager.unregisterListener(recordingListener)
            recordingSensor = null
            // The monitored sensor feeds the live values again.
            sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)?.type?.let(::resetLiveStream)
        }
        if (foreground) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            foreground = false
        }
    }

    private fun withRecovery(snapshot: RecordingSnapshot, state: RecordingCheckpointLoadState): RecordingSnapshot {
        // Replaces every recovery field and the storage warning together; any state but
        // StorageInitFailure clears the warning.
        val checkpoint = (state as? RecordingCheckpointLoadState.PresentValid)?.checkpoint
        return snapshot.copy(
            recoveryAvailable = checkpoint != null,
            recoverySessionId = checkpoint?.sessionId,
            recoveryMagSamples = checkpoint?.magSamples?.size ?: 0,
            recoveryLocationFixes = checkpoint?.locationFixes?.size ?: 0,
            recoveryUnreadableReason = (state as? RecordingCheckpointLoadState.Unreadable)?.reasonCode,
            checkpointStorageWarning = (state as? RecordingCheckpointLoadState.StorageInitFailure)?.let {
                "Checkpoint storage unavailable (${it.reasonCode})."
            },
        )
    }

    /**
     * Reads and republishes the companion snapshot without locking, relying on every call coming
     * from the main thread.
     */
    private fun update(change: (RecordingSnapshot) -> RecordingSnapshot) = publish(change(current))

    private fun anchorStatus(active: Session): String =
        if (active.anchorObservations.isEmpty()) "anchors: none"
        else "anchors: ${active.anchorObservations.size} (last tag ${active.anchorObservations.last().tagId})"

    private fun gridLabel(vehicle: Boolean): String =
        if (vehicle) "vehicle coarse ${MagpkgWriter.VEHICLE_CELL_SIZE_M.toInt()} m"
        else "walk ${MagpkgWriter.WALKING_CELL_SIZE_M.toInt()} m"

    private fun batteryText(intent: Intent): String {
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        // Negative level or non-positive scale gives "unknown", which also avoids dividing by
        // zero.
        if (level < 0 || scale <= 0) return "unknown"
        val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN)
        val charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
        // Integer percent: level 3 of scale 4 gives 300 / 4 = "75%". FULL counts as charging.
        return "${level * 100 / scale}%" + if (charging) " charging" else ""
    }

    /** The epoch time of an elapsed-realtime stamp, by the offset taken at the last (re)start. */
    private fun epochMs(elapsedNs: Long): Double = elapsedNs / 1_000_000.0 + epochOffsetMs

    private fun takeEpochOffset() {
        // With wall time W and elapsed time E ms, the offset is W - E, so an event stamped E +
        // 2000 ms maps to W + 2000.
        epochOffsetMs = System.currentTimeMillis() - SystemClock.elapsedRealtimeNanos() / 1_000_000.0
    }

    /**
     * Locale.US keeps a dot decimal separator whatever the device locale.
     */
    private fun format1(value: Double): String = String.format(Locale.US, "%.1f", value)

    companion object {
        // Action strings that onStartCommand dispatches on; other actions are only logged.
        const val ACTION_START_MONITORING = "com.obvovan.fieldmonitor.START_MONITORING"
        const val ACTION_START_RECORDING = "com.obvovan.fieldmonitor.START_RECORDING"
        const val ACTION_STOP_RECORDING = "com.obvovan.fieldmonitor.STOP_RECORDING"
        const val ACTION_DISCARD_CHECKPOINT = "com.obvovan.fieldmonitor.DISCARD_CHECKPOINT"
        const val ACTION_ADD_ANCHOR = "com.obvovan.fieldmonitor.ADD_ANCHOR"
        // Extra keys shared by startRecordingIntent, attemptFrom and addAnchor.
        const val EXTRA_ATTEMPT_ID = "attempt_id"
        const val EXTRA_ATTEMPT_REF = "attempt_ref"
        const val EXTRA_START_KIND = "start_kind"
        const val EXTRA_VEHICLE_GRID = "vehicle_grid"
        const val EXTRA_CONSENT_ACKNOWLEDGED = "consent_acknowledged"
        const val EXTRA_CONSENT_POLICY_VERSION = "consent_policy_version"
        const val EXTRA_UNREADABLE_ACKNOWLEDGED = "unreadable_acknowledged"
        const val EXTRA_ANCHOR_ID = "anchor_id"

        private const val NOTIFICATION_CHANNEL = "fieldmonitor_recording"
        // The same id for every start lets startForeground reuse one notification.
        private const val NOTIFICATION_ID = 4107
        private const val PACKAGE_DIRECTORY = "packages"
        /** The count LabSyncPanel's sync message states: the ordinary cache keeps the last 5. */
        private const val KEEP_ORDINARY_PACKAGES = 5
        private const val LOCATION_INTERVAL_MS = 1_000L
        private const val MAGNETOMETER_CONFIRMATION_TIMEOUT_MS = 5_000L
        // Milliseconds, as a Double, because it is compared with the epoch-ms sample times.
        private const val CHECKPOINT_INTERVAL_MS = 5_000.0
        /** MagnitudeGraphView draws the newest 90 values. */
        private const val HISTORY_SIZE = 90
        // Metres of horizontal accuracy at or below which a fix counts as good.
        private const val GOOD_FIX_HACC_M = 10.0
        // Milliseconds of fix time a good fix stays in recentGoodFixMs.
        private const val RECENT_FIX_WINDOW_MS = 10_000.0
        /** Calibrated first; the comparator moves a resumed session's type ahead. */
        private val MAGNETOMETER_TYPES = listOf(Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED)

        // Iteration in publish works on a snapshot of the list, so an observer removing itself
        // during a callback does not disturb the loop.
        private val observers = CopyOnWriteArrayList<(RecordingSnapshot) -> Unit>()
        // Companion state outlives any one service instance, which is why onCreate publishes a
        // fresh idle snapshot.
        @Volatile
        private var current = RecordingSnapshot()

        /** The intent that asks the service to start recording with this attempt. */
        internal fun startRecordingIntent(context: Context, attempt: RecordingStartAttempt): Intent =
            Intent(context, FieldMonitorService::class.java)
                .setAction(ACTION_START_RECORDING)
                .putExtra(EXTRA_ATTEMPT_ID, attempt.attemptId)
                .putExtra(EXTRA_ATTEMPT_REF, attempt.attemptRef)
                .putExtra(EXTRA_START_KIND, attempt.kind.name)
                .putExtra(EXTRA_VEHICLE_GRID, attempt.vehicleGrid)
                .putExtra(EXTRA_CONSENT_ACKNOWLEDGED, attempt.consentAcknowledged)
                .putExtra(EXTRA_CONSENT_POLICY_VERSION, attempt.consentPolicyVersion)
                .putExtra(EXTRA_UNREADABLE_ACKNOWLEDGED, attempt.unreadableAcknowledged)

        /** Adds the observer and calls it at once with the current snapshot, on the main thread. */
        fun observe(observer: (RecordingSnapshot) -> Unit) = onMain {
            // Adding and calling happen in one main-thread block, so the observer cannot miss a
            // publish between them.
            observers += observer
            observer(current)
        }

        // Takes effect at once from any thread, without going through onMain.
        fun removeObserver(observer: (RecordingSnapshot) -> Unit) {
            observers -= observer
        }

        private fun publish(next: RecordingSnapshot) {
            // current changes on the caller's thread immediately, while observers may be called
            // later through a posted block.
            current = next
            onMain { observers.forEach { it(next) } }
        }

        private fun onMain(block: () -> Unit) {
            // Runs the block inline on the main thread; from any other thread it posts it to the
            // main looper.
            if (Looper.myLooper() == Looper.getMainLooper()) block() else Handler(Looper.getMainLooper()).post(block)
        }
    }
}
