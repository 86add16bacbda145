/*
 * Builds the launcher screen in code, starts the monitoring service when created and, while
 * resumed, redraws itself from each RecordingSnapshot the service pushes and from privacy-zone
 * change callbacks. The last snapshot is kept in a field so that toggles, package lookups and
 * anchor saves can use it between pushes. A recording start passes through a notice dialog, then
 * the location permission, then an intent that carries a RecordingStartAttempt, and a field holds
 * the unreadable-checkpoint acknowledgement until that point. The zone, package and diagnostics
 * sections are rebuilt from their stores on resume and after each action. Anchor scanning opens
 * the camera on its own handler thread and runs until the first detection or a failure.
 */
package com.obvovan.fieldmonitor

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Typeface
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.media.ImageReader
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import com.obvovan.fieldmonitor.core.CoverageHintEngine
import com.obvovan.fieldmonitor.core.MagpkgWriter
import com.obvovan.fieldmonitor.core.PrivacyZone
import com.obvovan.fieldmonitor.core.PrivacyZoneLoadState
import com.obvovan.fieldmonitor.core.PrivacyZoneMode
import com.obvovan.fieldmonitor.core.PrivacyZoneRuntime
import java.io.File
import java.util.UUID

/**
 * The launcher: starts monitoring and holds one control or line per job, built in code.
 */
class MainActivity : Activity() {
    companion object {
        /**
         * The two request codes separate the recording and camera permission results in
         * onRequestPermissionsResult, so they only need to differ from each other.
         */
        private const val RECORD_PERMISSION_REQUEST = 6101
        private const val CAMERA_PERMISSION_REQUEST = 6102
        /**
         * The leading null means no filter ("all"), so cycleDiagnosticsFilter goes from all
         * through each level in entry order and then back to all.
         */
        private val DIAGNOSTICS_LEVELS = listOf(null) + DiagnosticsLevel.entries
    }

    private lateinit var statusText: TextView
    private lateinit var warningText: TextView
    private lateinit var graphView: MagnitudeGraphView
    private lateinit var sensorText: TextView
    private lateinit var recoveryPanel: LinearLayout
    private lateinit var hintText: TextView
    private lateinit var syncPanel: LabSyncPanel
    private lateinit var radiusSeek: SeekBar
    private lateinit var modeButton: Button
    private lateinit var zonesText: TextView
    private lateinit var packagesPanel: LinearLayout
    private lateinit var mapText: TextView
    private lateinit var diagnosticsFilterButton: Button
    private lateinit var diagnosticsText: TextView
    private lateinit var selfTestText: TextView
    private lateinit var anchorText: TextView
    private lateinit var warningHandler: WarningVisibilityHandler
    /**
     * Holds the last snapshot rendered. It starts empty so buildUi can render before the service
     * has reported, and lastPackage, saveAnchor and the coverage-hint toggle read it between
     * pushes.
     */
    private var snapshot = RecordingSnapshot()
    /**
     * This mode is given only to the next zone created by Add zone here. Each saved zone keeps the
     * mode it was created with.
     */
    private var zoneMode = PrivacyZoneMode.STRICT
    private var diagnosticsState = DiagnosticsUiState()
    /**
     * Each requestRecording call sets this and dispatchStart reads it, possibly later from the
     * permission callback. A plain Record press resets it to false.
     */
    private var pendingUnreadableAck = false
    /**
     * Only dispatchStart reads this, when it builds the next start attempt. Changing the checkbox
     * does not affect a recording that is already running.
     */
    private var vehicleGrid = false
    /**
     * The last availability sent to syncPanel, so setPackageAvailable is called only when
     * availability flips and not on every render.
     */
    private var packageAvailable = false
    /**
     * The package path that refreshPackages last listed. render compares it with each snapshot so
     * the package list is rebuilt only when the path changes.
     */
    private var shownPackagePath: String? = null
    private val repository = LocalPackageRepository()
    /**
     * Created on first use, which is either Add zone here or the cancel call in onPause.
     */
    private val zoneRequester by lazy { PrivacyZoneLocationRequester(this) }
    /**
     * Kept as one instance so that onPause can remove the same observer that onResume registered.
     */
    private val serviceObserver: (RecordingSnapshot) -> Unit = { next -> render(next) }
    /** A zone change rescans the packages: both lists are redrawn once the change has finished. */
    private val zoneChangeListener: () -> Unit = {
        statusText.post {
            // post queues both refreshes on the view's thread, whichever thread the zone listener
            // is called on.
            refreshZones()
            refreshPackages()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Diagnostics are initialized first so that the migration and the service start below can
        // log.
        DiagnosticsLog.initialize(this)
        // Runs at every creation: every package file is parsed and handed to the cell index before
        // the screen is built.
        LocalCellIndexStore.migrate(
            this,
            PackagePrivacyGuard.allPackageFiles(this).map { LocalPackageRepository.parseFile(it) },
        )
        // The service starts before the UI exists, but its snapshots reach this screen only after
        // onResume registers the observer.
        startService(
            Intent(this, FieldMonitorService::class.java).setAction(FieldMonitorService.ACTION_START_MONITORING)
        )
        buildUi()
    }

    override fun onResume() {
        super.onResume()
        // Registering here and removing in onPause means only a resumed activity renders snapshots
        // or reacts to zone changes.
        FieldMonitorService.observe(serviceObserver)
        PrivacyZoneRuntime.addChangeListener(zoneChangeListener)
        // These refreshes pick up changes made while paused, because the zone listener was not
        // registered then.
        refreshZones()
        refreshPackages()
        refreshDiagnostics()
    }

    override fun onPause() {
        FieldMonitorService.removeObserver(serviceObserver)
        PrivacyZoneRuntime.removeChangeListener(zoneChangeListener)
        zoneRequester.cancel()
        super.onPause()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result array, as when the request is interrupted, counts as not granted.
        val allGranted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        // For the recording request, the policy turns three facts into a rejection or null.
        // getOrNull treats a permission with no matching result as not granted, so a result array
        // shorter than the permission array still counts as denied.
        if (requestCode == RECORD_PERMISSION_REQUEST) {
            // A denial that no longer shows a rationale is permanent: the system will not ask again.
            val rejection = RecordingStartPolicy.permissionRejection(
                callbackHasResults = grantResults.isNotEmpty(),
                allGranted = allGranted,
                anyPermanentlyDenied = permissions.indices.any { index ->
                    grantResults.getOrNull(index) != PackageManager.PERMISSION_GRANTED &&
                        !shouldShowRequestPermissionRationale(permissions[index])
                },
            )
            // null means the start goes ahead as a new session, still carrying the acknowledgement
            // stored by the requestRecording call that led here.
            if (rejection == null) dispatchStart(RecordingStartKind.NEW_SESSION) else {
                statusText.text = "Recording not started: ${rejection.name}"
            }
        } else if (requestCode == CAMERA_PERMISSION_REQUEST && allGranted) {
            // scanAnchor starts over and creates a new detector, because the earlier one was
            // closed before permission was requested. A denial only leaves the screen as it was.
            scanAnchor()
        }
    }

    private fun buildUi() {
        // Views appear in the order they are added. Every lateinit view field is assigned here
        // before the final render(snapshot) reads them.
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 24, 24, 24)
            setBackgroundColor(Color.rgb(240, 244, 245))
        }
        root.addView(label("FieldMonitor Lab", 20f, Color.rgb(20, 40, 44), true))
        statusText = label("Monitoring starting", 14f, Color.rgb(20, 40, 44))
        root.addView(statusText)
        warningText = label("", 13f, Color.rgb(160, 40, 20), true)
        // render calls this handler with every snapshot to update the warning line.
        warningHandler = WarningVisibilityHandler(warningText)
        root.addView(warningText)
        graphView = MagnitudeGraphView(this)
        // The graph is given a fixed height of 200 pixels and the full width.
        root.addView(graphView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 200))
        sensorText = label("", 12f, Color.rgb(74, 88, 92))
        root.addView(sensorText)

        root.addView(section("Recording"))
        // Record starts without the unreadable-checkpoint acknowledgement. Only the recovery
        // panel's button passes true.
        root.addView(row(button("Record") { requestRecording(unreadableAcknowledged = false) }, button("Stop") {
            sendToService(FieldMonitorService.ACTION_STOP_RECORDING)
        }))
        root.addView(toggle("Vehicle grid", vehicleGrid) { vehicleGrid = it })
        recoveryPanel = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(recoveryPanel)
        hintText = label("", 13f, Color.rgb(25, 109, 114))
        root.addView(hintText)

        // lastPackage is passed as a function, so the panel finds the current file each time it
        // asks instead of getting a copy now.
        syncPanel = LabSyncPanel(this, ::lastPackage) { message -> statusText.text = message }
        root.addView(syncPanel.createView())

        root.addView(section("Privacy zones"))
        val radiusLabel = label("", 13f, Color.rgb(20, 40, 44))
        // Progress runs from 0 to 500 and starts at 100. The radius listener and
        // selectedZoneRadiusM turn it into the label and the zone radius.
        radiusSeek = SeekBar(this).apply {
            max = 500
            progress = 100
        }
        radiusSeek.setOnSeekBarChangeListener(PrivacyZoneRadiusListener(radiusSeek, radiusLabel))
        // Fills the label once here, because the listener only runs on later progress changes.
        updateRadiusLabel(radiusSeek, radiusLabel)
        root.addView(radiusLabel)
        root.addView(radiusSeek)
        // The initial text matches zoneMode's starting value STRICT. setZoneMode keeps the two in
        // step afterwards.
        modeButton = button("Mode: strict") { toggleZoneMode() }
        root.addView(row(modeButton, button("Add zone here") { addZoneHere() }))
        zonesText = label("", 12f, Color.rgb(74, 88, 92))
        root.addView(zonesText)

        root.addView(section("Local packages"))
        packagesPanel = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(packagesPanel)

        root.addView(section("AR Lab and settings"))
        root.addView(label(ArLabSupport.availabilityLabel(this), 12f, Color.rgb(74, 88, 92)))
        root.addView(button("AR Lab") { openArLab() })
        // Each checkbox's starting state is read from UiSettings once at build time, and every
        // change is written straight back.
        root.addView(toggle("AR Lab enabled", UiSettings.arGeospatialEnabled(this)) {
            UiSettings.setArGeospatialEnabled(this, it)
        })
        root.addView(toggle("Lab nearby overlay", UiSettings.labNearbyOverlayEnabled(this)) {
            UiSettings.setLabNearbyOverlayEnabled(this, it)
        })
        root.addView(toggle("Coverage hint", UiSettings.coverageHintEnabled(this)) {
            UiSettings.setCoverageHintEnabled(this, it)
            // Re-renders the held snapshot so the hint line appears or clears at once instead of
            // waiting for the next service push.
            render(snapshot)
        })
        mapText = label("", 12f, Color.rgb(74, 88, 92))
        root.addView(mapText)

        root.addView(section("Anchors"))
        root.addView(row(button("Scan anchor") { scanAnchor() }, button("Save anchor") { saveAnchor() }))
        anchorText = label("anchors: none", 12f, Color.rgb(74, 88, 92))
        root.addView(anchorText)

        root.addView(section("Diagnostics"))
        diagnosticsFilterButton = button("Filter: all") { cycleDiagnosticsFilter() }
        root.addView(diagnosticsFilterButton)
        root.addView(row(button("Clear") {
            // Clears the log before redrawing, so the list shown afterwards already reflects the
            // clear.
            DiagnosticsLog.clearBlocking(this)
            refreshDiagnostics()
        }, button("Export") { exportDiagnostics() }))
        diagnosticsText = label("", 11f, Color.rgb(20, 40, 44))
        root.addView(diagnosticsText)
        root.addView(button("Privacy storage self-test") {
            // Runs the self-test on the click itself and shows one line per result.
            selfTestText.text = PrivacyStorageSelfTest.run(this).joinToString("\n") { it.displayLine() }
        })
        selfTestText = label("", 12f, Color.rgb(20, 40, 44))
        root.addView(selfTestText)

        setContentView(ScrollView(this).apply { addView(root) })
        // The first render uses the empty snapshot to fill every view before the service reports
        // anything.
        render(snapshot)
    }

    /**
     * Called for each pushed snapshot and once from buildUi. It stores the snapshot first, because
     * lastPackage and the package refresh further down read the field.
     */
    private fun render(next: RecordingSnapshot) {
        snapshot = next
        warningHandler(next)
        graphView.values = next.magnitudeHistoryUt
        val magnitude = next.latestMagMagnitudeUt?.let { String.format(java.util.Locale.US, "%.1f uT", it) } ?: "n/a"
        // Recording takes precedence over monitoring, then idle. For example, a recording 42 s in
        // shows "recording 42s", and a start rejection reason is added in parentheses after
        // startPhase.
        statusText.text = "${if (next.recording) "recording ${next.elapsedS}s" else if (next.monitoring) "monitoring" else "idle"}; " +
            "start=${next.startPhase}${next.startRejectReason?.let { " ($it)" }.orEmpty()}; mag=${next.magSamples} ($magnitude); " +
            "fixes=${next.locationFixes}; gaps=${next.gapCount}; battery=${next.batteryText}\n${next.recordStatus}" +
            next.lastBuildSummary?.let { "\n${it.filename}: cells=${it.cells}, samples=${it.samples}, verdict=${it.verdict}" }.orEmpty()
        sensorText.text = next.sensorCards.joinToString("\n") { "${it.title}: ${it.value} (${it.detail})" }
        anchorText.text = next.anchorStatus
        renderRecovery(next)
        // The set of covered cells goes to findGap together with the newest session cell. With no
        // cells the newest cell is null.
        val coveredCells = next.sessionCells.map { it.cellId }.toSet()
        // The hint shows only while recording with the setting on. Otherwise the line is blanked.
        hintText.text = if (next.recording && UiSettings.coverageHintEnabled(this)) {
            CoverageHintEngine.findGap(coveredCells, next.sessionCells.lastOrNull()?.cellId)
                ?.let { "Coverage gap: cell ${it.cellId} to the ${it.direction} (${it.neighborCount} sides covered)" }
                ?: "Coverage hint: no gap"
        } else {
            ""
        }
        // The local cell index is queried again on every render.
        val query = LocalCellIndexStore.query(this, null)
        // The map model merges live cells, indexed local cells and the lab's cached nearby cells.
        // The nearby layer is empty whenever its overlay setting is off.
        val model = CellLayerModel(
            live = MapLayerAssembly.liveCells(next),
            localBubble = query.cells,
            labNearby = if (UiSettings.labNearbyOverlayEnabled(this)) NearbyWorldCellProvider.cachedCells() else emptyList(),
            indexedLocalTotal = query.totalCells,
            generation = query.generation,
        )
        // When the local index is not available, this message replaces the whole count summary.
        mapText.text = if (query.available) MapCellCountSummary.format(model, next.activeGridLabel) else "cells: local index unavailable"
        // lastPackage checks the file system on every render. The sync panel hears only about
        // changes.
        val available = lastPackage() != null
        if (available != packageAvailable) {
            packageAvailable = available
            syncPanel.setPackageAvailable(available)
        }
        // A newly built package joins the list.
        if (next.lastPackagePath != shownPackagePath) refreshPackages()
    }

    /**
     * The panel is cleared and rebuilt on each render. The resume/discard offer and the unreadable
     * notice can both show at once.
     */
    private fun renderRecovery(next: RecordingSnapshot) {
        recoveryPanel.removeAllViews()
        if (next.recoveryAvailable) {
            recoveryPanel.addView(label(
                "Interrupted recording found: ${next.recoveryMagSamples} samples, ${next.recoveryLocationFixes} fixes",
                13f, Color.rgb(160, 40, 20),
            ))
            // Resume goes through dispatchStart directly, with no notice dialog, and carries
            // whatever acknowledgement was stored last.
            recoveryPanel.addView(row(button("Resume recording") { dispatchStart(RecordingStartKind.RESUME_CHECKPOINT) },
                button("Discard") { sendToService(FieldMonitorService.ACTION_DISCARD_CHECKPOINT) }))
        }
        next.recoveryUnreadableReason?.let { reason ->
            recoveryPanel.addView(label(
                "The interrupted recording cannot be read ($reason) and will not be in any package.",
                13f, Color.rgb(160, 40, 20),
            ))
            // This path still shows the notice dialog, but it stores true, so the next start tells
            // the service the unreadable checkpoint was acknowledged.
            recoveryPanel.addView(button("Acknowledge and record") { requestRecording(unreadableAcknowledged = true) })
        }
    }

    private fun requestRecording(unreadableAcknowledged: Boolean) {
        // Stored before the dialog because dispatchStart may run later from the permission
        // callback instead of from this click.
        pendingUnreadableAck = unreadableAcknowledged
        AlertDialog.Builder(this)
            .setTitle("Recording notice")
            .setMessage(
                "Recording keeps magnetometer samples and GPS fixes on this phone only. At Stop they are aggregated into " +
                    "a .magpkg package of cells, filtered by your privacy zones; no raw track leaves the phone unless you sync a package."
            )
            .setPositiveButton("Accept and record") { _, _ ->
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Only fine location is checked. When it is missing, the start happens in
                    // onRequestPermissionsResult once the policy allows it.
                    dispatchStart(RecordingStartKind.NEW_SESSION)
                } else {
                    requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), RECORD_PERMISSION_REQUEST)
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Every start, new or resumed, is packed into one attempt with the current grid choice, the
     * notice policy version and the stored acknowledgement.
     */
    private fun dispatchStart(kind: RecordingStartKind) {
        val attempt = RecordingStartAttempt.create(
            kind = kind,
            // A resumed checkpoint keeps the grid it was recorded on.
            vehicleGrid = vehicleGrid,
            // Reaching here means the notice dialog was accepted, or a resume continues a session
            // that was recorded under it.
            consentAcknowledged = true,
            consentPolicyVersion = MagpkgWriter.NOTICE_POLICY_VERSION,
            unreadableAcknowledged = pendingUnreadableAck,
        )
        // The service receives the attempt in the intent and decides from it whether recording
        // starts.
        startService(FieldMonitorService.startRecordingIntent(this, attempt))
    }

    private fun sendToService(action: String) {
        startService(Intent(this, FieldMonitorService::class.java).setAction(action))
    }

    /**
     * Prefers the snapshot's last package while that file still exists. Otherwise it falls back to
     * the first file PackagePrivacyGuard lists, and returns null when there is neither.
     */
    private fun lastPackage(): File? =
        snapshot.lastPackagePath?.let(::File)?.takeIf { it.exists() } ?: PackagePrivacyGuard.allPackageFiles(this).firstOrNull()

    private fun toggleZoneMode() {
        // Each press asks for the other of the two modes.
        val requested = if (zoneMode == PrivacyZoneMode.STRICT) PrivacyZoneMode.BALANCED else PrivacyZoneMode.STRICT
        // When the policy asks for confirmation, the mode changes only if Use balanced is
        // accepted. Keep strict leaves both the field and the button text unchanged.
        if (!PrivacyZoneActivationPolicy.requiresBalancedConfirmation(zoneMode, requested)) {
            setZoneMode(requested)
            return
        }
        AlertDialog.Builder(this)
            .setTitle("Use balanced zones?")
            .setMessage("Balanced zones keep the rest of a walk and leave out only the cells near the zone. Strict zones withhold the whole package.")
            .setPositiveButton("Use balanced") { _, _ -> setZoneMode(requested) }
            .setNegativeButton("Keep strict", null)
            .show()
    }

    private fun setZoneMode(mode: PrivacyZoneMode) {
        zoneMode = mode
        modeButton.text = "Mode: ${mode.name.lowercase()}"
    }

    private fun addZoneHere() {
        // The zone store is read before any GPS request. An unavailable store stops here without
        // asking for a fix.
        val current = when (val state = PrivacyZoneStore.load(this)) {
            PrivacyZoneLoadState.NotConfigured -> emptyList()
            is PrivacyZoneLoadState.Ready -> state.zones
            is PrivacyZoneLoadState.Unavailable -> {
                statusText.text = "Zone not created: privacy zone store unavailable (${state.reasonCode})."
                return
            }
        }
        statusText.text = "Waiting for a fresh GPS fix..."
        // The new zone is added to the list read above, and its label counts from that list. For
        // example, two zones give "Zone 3".
        zoneRequester.request { decision ->
            when (decision) {
                is PrivacyZoneFixDecision.Rejected -> statusText.text = decision.message
                is PrivacyZoneFixDecision.Ready -> {
                    val zone = PrivacyZone(
                        id = UUID.randomUUID().toString(),
                        centerLat = decision.lat,
                        centerLon = decision.lon,
                        radiusM = selectedZoneRadiusM(radiusSeek).toDouble(),
                        mode = zoneMode,
                        label = "Zone ${current.size + 1}",
                    )
                    // Saves the extended list and rescans the packages against it. The report
                    // gives the resulting state and the scanned and held counts.
                    val report = PackagePrivacyGuard.updateZonesWithReport(this, current + zone)
                    // Any state other than Ready is reported as the zone not being created.
                    statusText.text = if (report.state is PrivacyZoneLoadState.Ready) {
                        "Zone added. Packages scanned=${report.scannedPackageCount}, held=${report.heldPackageCount}."
                    } else {
                        "Zone not created: ${(report.state as? PrivacyZoneLoadState.Unavailable)?.reasonCode}"
                    }
                }
            }
        }
    }

    private fun refreshZones() {
        // Zones are sorted with the label comparator. A blank label shows the zone id, and an
        // empty Ready list falls back to "No privacy zones." through ifBlank.
        zonesText.text = when (val state = PrivacyZoneStore.load(this)) {
            PrivacyZoneLoadState.NotConfigured -> "No privacy zones."
            is PrivacyZoneLoadState.Unavailable -> "Privacy zones unavailable (${state.reasonCode})."
            is PrivacyZoneLoadState.Ready -> state.zones.sortedWith(PrivacyZoneLabelComparator()).joinToString("\n") { zone ->
                "${zone.label.ifBlank { zone.id }}: ${zone.radiusM.toInt()} m (protected " +
                    "${PrivacyZoneActivationPolicy.effectiveProtectedRadiusM(zone.radiusM.toInt())} m), ${zone.mode.name.lowercase()}"
            }.ifBlank { "No privacy zones." }
        }
    }

    private fun refreshPackages() {
        // Recorded first so that render's path comparison stops triggering further refreshes for
        // this package.
        shownPackagePath = snapshot.lastPackagePath
        packagesPanel.removeAllViews()
        val files = PackagePrivacyGuard.allPackageFiles(this)
        // Parsed summaries are keyed by absolute path. A file that yields no entry shows null
        // cells and verdict in its preview.
        val parsed = repository.refresh(files).packagesByPath
        val decisions = files.map { it to PackagePrivacyGuard.historyDecision(this, it) }
        // The held count covers all listed files and is repeated on every row.
        val heldCount = decisions.count { it.second is PackagePrivacyDecision.Held }
        if (files.isEmpty()) packagesPanel.addView(label("No local packages.", 12f, Color.rgb(74, 88, 92)))
        decisions.forEach { (file, decision) ->
            val summary = parsed[file.absolutePath]?.summary
            // Each file's privacy decision is turned into status text, and the preview formats
            // that with the summary's cell count and verdict.
            val preview = PrivacyZoneActivationPolicy.preview(
                remainingCells = summary?.cells,
                verdict = summary?.verdict,
                privacyStatus = when (decision) {
                    is PackagePrivacyDecision.Syncable -> "syncable"
                    is PackagePrivacyDecision.Held -> "held (${decision.reason.wireValue})"
                    is PackagePrivacyDecision.GuardUnavailable -> "guard unavailable (${decision.reasonCode})"
                },
                heldCount = heldCount,
            )
            packagesPanel.addView(label(
                "${file.name}: cells=${preview.remainingText}, verdict=${preview.verdictText}, " +
                    "privacy=${preview.privacyStatus}, held packages=${preview.heldCount}",
                12f, Color.rgb(20, 40, 44),
            ))
            packagesPanel.addView(row(
                button("Review") { packageAction("Review", PackagePrivacyGuard.reviewAndRescan(this, file)) },
                button("Keep local only") { packageAction("Keep local only", PackagePrivacyGuard.keepLocalOnly(this, file)) },
                button("Delete") {
                    // The list is rebuilt after the delete whether or not it succeeded.
                    statusText.text = if (PackagePrivacyGuard.deletePackage(this, file)) "Deleted ${file.name}." else "Delete failed: ${file.name}."
                    refreshPackages()
                },
            ))
        }
    }

    /**
     * The caller has already run the guard action by the time this runs, because the decision is
     * evaluated as an argument. This method only reports the result and rebuilds the list.
     */
    private fun packageAction(name: String, decision: PackagePrivacyDecision) {
        statusText.text = "$name: " + when (decision) {
            is PackagePrivacyDecision.Syncable -> "package is syncable."
            is PackagePrivacyDecision.Held -> "package held (${decision.reason.wireValue})."
            is PackagePrivacyDecision.GuardUnavailable -> "privacy guard unavailable (${decision.reasonCode})."
        }
        refreshPackages()
    }

    private fun openArLab() {
        // When AR cannot be attempted, the availability text is shown instead of the notice.
        if (!ArLabSupport.canAttempt(this)) {
            statusText.text = ArLabSupport.availabilityLabel(this)
            return
        }
        AlertDialog.Builder(this)
            .setTitle("AR Lab notice")
            .setMessage("AR Lab uses Google ARCore Geospatial/VPS, which may process camera and location sensor data. FieldMonitor stores no frames.")
            .setPositiveButton("Accept") { _, _ ->
                UiSettings.setArGeospatialEnabled(this, true)
                // Accepting turns the AR setting on and records the privacy acceptance before the
                // activity opens. The checkbox built earlier is not updated.
                UiSettings.setArPrivacyAccepted(this, true)
                startActivity(Intent(this, ArLabActivity::class.java))
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun saveAnchor() {
        // Builds an anchor from the detection stored by the last scan. null means no scan has
        // found a tag yet.
        val anchor = AnchorStore.createAnchorFromLastDetection(this, "", snapshot)
        if (anchor == null) {
            anchorText.text = "No anchor detection yet: scan a tag first."
            return
        }
        // The service is given only the anchor id.
        startService(
            Intent(this, FieldMonitorService::class.java)
                .setAction(FieldMonitorService.ACTION_ADD_ANCHOR)
                .putExtra(FieldMonitorService.EXTRA_ANCHOR_ID, anchor.anchorId)
        )
        anchorText.text = "Anchor ${anchor.label} saved (${anchor.coordinateMode})."
    }

    /**
     * Reads the back camera's luma plane until the detector finds a tag, then keeps the best
     * detection for Save anchor.
     */
    private fun scanAnchor() {
        // The detector is created before the permission check, so a missing camera permission
        // closes it again before asking.
        val detector = try {
            LabAnchorDetectorProvider.create()
        } catch (error: Throwable) {
            // The provider has already logged the failure through DiagnosticsLog.
            anchorText.text = "Anchor scan unavailable: ${error.javaClass.simpleName}"
            refreshDiagnostics()
            return
        }
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            detector.close()
            requestPermissions(arrayOf(Manifest.permission.CAMERA), CAMERA_PERMISSION_REQUEST)
            return
        }
        // Camera callbacks and the image listener all run on this one thread, away from the UI
        // thread.
        val thread = HandlerThread("anchor-scan").apply { start() }
        val handler = Handler(thread.looper)
        // 640 by 480 YUV frames with two buffers. acquireLatestImage drops older frames, so
        // detection always works on the newest one.
        val reader = ImageReader.newInstance(640, 480, ImageFormat.YUV_420_888, 2)
        var device: CameraDevice? = null
        // Releases the device, reader, detector and thread, then posts the message to the UI
        // thread. Every end of the scan goes through here.
        fun finish(message: String) {
            device?.close()
            reader.close()
            detector.close()
            thread.quitSafely()
            runOnUiThread { anchorText.text = message }
        }
        reader.setOnImageAvailableListener({ source ->
            val detection = source.acquireLatestImage()?.use { image ->
                val plane = image.planes[0]
                // Copies only the Y plane. rowStride is passed along because rows may be padded
                // past the image width.
                val luma = ByteArray(plane.buffer.remaining()).also { plane.buffer.get(it) }
                // Of several tags in a frame, the most confident one is kept. An empty result
                // gives null, and the scan goes on to the next frame.
                detector.detectLuma(image.width, image.height, plane.rowStride, luma).maxByOrNull { it.confidence }
            }
            // The first frame with a detection stores it and ends the scan.
            if (detection != null) {
                AnchorStore.rememberDetection(this, detection)
                finish("Tag ${detection.tagId} detected; Save anchor to add it to the recording.")
            }
        }, handler)
        anchorText.text = "Scanning for an AprilTag..."
        try {
            val cameras = getSystemService(CAMERA_SERVICE) as CameraManager
            // Opens the first id in cameraIdList. An empty list throws from first(), and the catch
            // below reports it.
            cameras.openCamera(cameras.cameraIdList.first(), object : CameraDevice.StateCallback() {
                override fun onOpened(camera: CameraDevice) {
                    device = camera
                    @Suppress("DEPRECATION")
                    camera.createCaptureSession(listOf(reader.surface), object : CameraCaptureSession.StateCallback() {
                        override fun onConfigured(session: CameraCaptureSession) {
                            // A repeating preview request that targets only the reader's surface
                            // feeds frames until finish closes the device.
                            val request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
                                .apply { addTarget(reader.surface) }
                                .build()
                            session.setRepeatingRequest(request, null, handler)
                        }

                        override fun onConfigureFailed(session: CameraCaptureSession) = finish("Anchor scan failed: camera session")
                    }, handler)
                }

                override fun onDisconnected(camera: CameraDevice) = finish("Anchor scan stopped: camera disconnected")

                override fun onError(camera: CameraDevice, error: Int) = finish("Anchor scan failed: camera error $error")
            }, handler)
        } catch (error: Exception) {
            DiagnosticsLog.error(DiagnosticsSubsystem.ANCHORS, "anchor camera open failed", error)
            finish("Anchor scan failed: ${error.javaClass.simpleName}")
        }
    }

    private fun cycleDiagnosticsFilter() {
        // Moves to the next entry, wrapping around. For example, with four entries the last index
        // 3 gives (3 + 1) % 4 = 0, which is "all". A level missing from the list gives indexOf -1,
        // which also lands on 0.
        val next = DIAGNOSTICS_LEVELS[(DIAGNOSTICS_LEVELS.indexOf(diagnosticsState.level) + 1) % DIAGNOSTICS_LEVELS.size]
        diagnosticsState = diagnosticsState.copy(level = next)
        diagnosticsFilterButton.text = "Filter: ${next?.name ?: "all"}"
        refreshDiagnostics()
    }

    private fun refreshDiagnostics() {
        // Entries are filtered newest first, and at most 20 are shown. A storage error line, when
        // present, comes before them.
        val entries = diagnosticsState.filtered(DiagnosticsLog.newestFirst())
        diagnosticsText.text = buildString {
            DiagnosticsLog.persistenceError()?.let { appendLine("Diagnostics storage error: $it") }
            if (entries.isEmpty()) append("No diagnostics entries.")
            entries.take(20).forEach { appendLine("${it.level} ${it.subsystem.wireValue}: ${it.message}") }
        }
    }

    private fun exportDiagnostics() {
        // The export uses the same filter but passes every matching entry, not just the 20 shown,
        // through GuardedDiagnosticsPayload before the share chooser opens.
        val payload = GuardedDiagnosticsPayload.create(diagnosticsState.filtered(DiagnosticsLog.newestFirst()))
        startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, payload.text()),
                "Export diagnostics",
            )
        )
    }

    private fun section(title: String): TextView = label(title, 16f, Color.rgb(20, 40, 44), true).apply {
        setPadding(0, 24, 0, 4)
    }

    private fun label(value: String, sizeSp: Float, color: Int, bold: Boolean = false): TextView =
        TextView(this).apply {
            text = value
            textSize = sizeSp
            setTextColor(color)
            if (bold) typeface = Typeface.DEFAULT_BOLD
        }

    private fun button(value: String, action: () -> Unit): Button = Button(this).apply {
        text = value
        setOnClickListener { action() }
    }

    private fun toggle(value: String, checked: Boolean, action: (Boolean) -> Unit): CheckBox = CheckBox(this).apply {
        text = value
        isChecked = checked
        setOnCheckedChangeListener { _, isChecked -> action(isChecked) }
    }

    private fun row(vararg views: View): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        // Zero width with weight 1 gives each view in a row an equal share of the width.
        views.forEach { addView(it, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)) }
    }
}
