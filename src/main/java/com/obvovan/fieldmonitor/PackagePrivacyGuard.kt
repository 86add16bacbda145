/*
 * Decides whether each stored package file may leave the device, by combining the zone
 * configuration in PrivacyZoneStore with a hold ledger in PrivacyHoldStore. Public entry points
 * run inside PrivacyEgressCoordinator.withMutation or withEgress. Mutating paths use
 * ensureCurrentScanLocked, which rescans every package whenever the ledger's scan status, policy
 * epoch or scanner version is stale. Read paths use currentReadinessLocked, which never rescans
 * and reports privacy_scan_required instead. A Syncable decision carries a GuardedPackage stamped
 * with a GuardEpoch, and withEgress and writeSyncedMarker recheck the file hash before acting.
 */
package com.obvovan.fieldmonitor

import android.content.Context
import com.obvovan.fieldmonitor.core.PrivacyZone
import com.obvovan.fieldmonitor.core.PrivacyZoneLoadState
import com.obvovan.fieldmonitor.core.PrivacyZonePolicy
import java.io.File

object PackagePrivacyGuard {
    /**
     * Subdirectory of the app's filesDir that allPackageFiles lists; scans, prunes and last-copy
     * checks all read this one directory.
     */
    private const val PACKAGE_DIRECTORY = "packages"

    /**
     * Runs the rescanning readiness check under withMutation with the application context, so
     * callers can bring the ledger up to date before evaluating files.
     */
    fun ensureCurrentScan(context: Context): PrivacyGuardReadiness = PrivacyEgressCoordinator.withMutation {
        ensureCurrentScanLocked(context.applicationContext)
    }

    /**
     * Same work as updateZonesWithReport, returning only the resulting state and dropping the
     * counts.
     */
    fun updateZones(context: Context, zones: List<PrivacyZone>): PrivacyZoneLoadState =
        updateZonesWithReport(context, zones).state

    /**
     * Order matters here. The ledger is marked required and stored before the new zones are
     * persisted, so if the zone write or the scan fails, the stored ledger does not claim a
     * completed scan. The scan then runs against the freshly stored zones. Every failure returns
     * zero counts with a reason code.
     */
    fun updateZonesWithReport(
        context: Context,
        zones: List<PrivacyZone>,
    ): PrivacyZoneUpdateReport = PrivacyEgressCoordinator.withMutation {
        val appContext = context.applicationContext
        // Invalid zones are rejected before either store is touched.
        if (!PrivacyZonePolicy.validateZones(zones)) {
            return@withMutation PrivacyZoneUpdateReport(
                state = PrivacyZoneLoadState.Unavailable("privacy_zone_config_invalid"),
                scannedPackageCount = 0,
                heldPackageCount = 0,
            )
        }
        val currentZones = PrivacyZoneStore.load(appContext)
        // NotConfigured is allowed through; only an unreadable zone store aborts, and its own
        // reason code is passed back.
        if (currentZones is PrivacyZoneLoadState.Unavailable) {
            return@withMutation PrivacyZoneUpdateReport(currentZones, 0, 0)
        }
        val currentHolds = PrivacyHoldStore.load(appContext)
        // A missing ledger starts as an empty required ledger. An existing ledger is passed
        // through markRequired. An unreadable ledger aborts, with its reason code turned into a
        // zone state.
        val requiredLedger = when (currentHolds) {
            PrivacyHoldLoadState.Missing -> PrivacyHoldLedger.emptyRequired()
            is PrivacyHoldLoadState.Ready -> currentHolds.ledger.markRequired()
            is PrivacyHoldLoadState.Unavailable -> return@withMutation PrivacyZoneUpdateReport(
                PrivacyZoneLoadState.Unavailable(currentHolds.reasonCode), 0, 0,
            )
        }
        // Stops before the new zones are persisted if the required marker could not be stored.
        if (PrivacyHoldStore.write(appContext, requiredLedger) !is PrivacyHoldLoadState.Ready) {
            return@withMutation PrivacyZoneUpdateReport(
                PrivacyZoneLoadState.Unavailable("privacy_hold_store_unavailable"), 0, 0,
            )
        }
        // A non-Ready result from persistForEnforcement is handed back unchanged as the report
        // state.
        val state = PrivacyZoneStore.persistForEnforcement(appContext, zones)
        if (state !is PrivacyZoneLoadState.Ready) {
            return@withMutation PrivacyZoneUpdateReport(state, 0, 0)
        }
        // The directory is listed before scanning, and scanLocked lists it again on its own, so
        // both counts refer to this earlier listing.
        val packageFiles = allPackageFiles(appContext)
        val scan = scanLocked(appContext, state, requiredLedger)
        // Counts listed files whose current hash is a key in the new ledger's holds. For example,
        // with 5 listed files of which 2 have held hashes, the report gives scanned 5 and held 2.
        val securedCount = if (scan is PrivacyGuardReadiness.Ready) {
            packageFiles
                .count { scan.ledger.holds.containsKey(runCatching { PackageInventory.sha256(it) }.getOrNull()) }
        } else {
            0
        }
        // With no zones, scanLocked reads no files, so the scanned count is 0. The scanLocked code
        // below returns only Ready or Unavailable, so Prefeature is mapped to an inconsistency
        // code to keep the when exhaustive.
        when (scan) {
            is PrivacyGuardReadiness.Ready -> PrivacyZoneUpdateReport(
                state,
                if (state.zones.isEmpty()) 0 else packageFiles.size,
                securedCount,
            )
            is PrivacyGuardReadiness.Unavailable -> PrivacyZoneUpdateReport(
                PrivacyZoneLoadState.Unavailable(scan.reasonCode), 0, 0,
            )
            PrivacyGuardReadiness.Prefeature -> PrivacyZoneUpdateReport(
                PrivacyZoneLoadState.Unavailable("privacy_hold_scan_inconsistent"), 0, 0,
            )
        }
    }

    /**
     * Wraps evaluateInternal with logging. Syncable results are not logged, held results are
     * logged as warnings with only the first 8 hex characters of the hash, and an unavailable
     * guard is logged as an error. syncableFiles and historyDecision both pass through here, so
     * each held file logs once per evaluation.
     */
    fun evaluate(context: Context, file: File): PackagePrivacyDecision {
        val decision = evaluateInternal(context, file)
        when (decision) {
            is PackagePrivacyDecision.Syncable -> Unit
            is PackagePrivacyDecision.Held ->
                DiagnosticsLog.warn(
                    DiagnosticsSubsystem.PRIVACY,
                    "package egress held reason=${decision.reason.wireValue} sha_prefix=${decision.sha256.take(8)}",
                )
            is PackagePrivacyDecision.GuardUnavailable ->
                DiagnosticsLog.error(
                    DiagnosticsSubsystem.PRIVACY,
                    "package egress guard unavailable reason=${decision.reasonCode}",
                )
        }
        return decision
    }

    /**
     * First brings the scan up to date under mutation. It then evaluates the file under egress,
     * and it persists a new unsafe finding under mutation only if the guard epoch still matches.
     * For example, if updateZones changes the epoch between the two blocks, recordHoldIfCurrent
     * returns false and the loop evaluates again. A second mismatch returns
     * privacy_guard_epoch_changed.
     */
    private fun evaluateInternal(context: Context, file: File): PackagePrivacyDecision {
        val appContext = context.applicationContext
        val readiness = ensureCurrentScan(appContext)
        // Prefeature is not rejected here; evaluateUnderLease lets Prefeature packages through
        // without hashing.
        if (readiness is PrivacyGuardReadiness.Unavailable) {
            return PackagePrivacyDecision.GuardUnavailable(readiness.reasonCode)
        }
        // An unsafe result is only recorded if the guard epoch is unchanged; otherwise retry once.
        repeat(2) {
            // The evaluation runs under withEgress and the hold write needs withMutation, so they
            // are separate blocks, and the stored epoch links the two.
            val provisional = PrivacyEgressCoordinator.withEgress {
                evaluateUnderLease(appContext, file)
            }
            // Syncable, Held and Unavailable results are final; only a fresh unsafe finding has to
            // be persisted.
            if (provisional !is ProvisionalDecision.Unsafe) return provisional.toDecision()
            val recorded = PrivacyEgressCoordinator.withMutation {
                recordHoldIfCurrent(appContext, provisional)
            }
            // Held is returned only after the hold is stored, so the next evaluation finds it in
            // the ledger before scanning.
            if (recorded) return PackagePrivacyDecision.Held(provisional.sha256, provisional.reason)
        }
        return PackagePrivacyDecision.GuardUnavailable("privacy_guard_epoch_changed")
    }

    /**
     * Recomputes the file hash and the current guard epoch inside withEgress and passes them, with
     * the values captured in the GuardedPackage, to PackageEgressPolicy.blockReason. Any non-null
     * reason returns Blocked and action is not called. An unreadable file gives a null hash and an
     * unavailable guard gives a null epoch. Exceptions thrown by action are not caught here.
     */
    fun <T> withEgress(
        context: Context,
        guardedPackage: GuardedPackage,
        action: (GuardedPackage) -> T,
    ): PrivacyEgressResult<T> = PrivacyEgressCoordinator.withEgress {
        val appContext = context.applicationContext
        // Uses the non-rescanning readiness, so a stale ledger yields a null epoch instead of
        // starting a scan inside the egress block.
        val currentEpoch = currentGuardEpochLocked(appContext)
        val currentSha = runCatching { PackageInventory.sha256(guardedPackage.sourceFile) }.getOrNull()
        val blocker = PackageEgressPolicy.blockReason(
            currentFileSha = currentSha,
            guardedSha = guardedPackage.sha256,
            currentGuardEpoch = currentEpoch,
            guardedEpoch = guardedPackage.guardEpoch,
        )
        if (blocker != null) PrivacyEgressResult.Blocked(blocker) else {
            PrivacyEgressResult.Completed(action(guardedPackage))
        }
    }

    /**
     * Returns null on success or an "ERR:" message. The marker is written only if
     * PackageMarkerPolicy.canMarkSynced accepts the current file hash, the guarded hash and the
     * receipt hash. The hash is read under withMutation, so no rescan or hold write can interleave
     * with it.
     */
    fun writeSyncedMarker(
        guardedPackage: GuardedPackage,
        receiptSha: String?,
        markerText: String,
    ): String? = PrivacyEgressCoordinator.withMutation {
        val currentSha = runCatching { PackageInventory.sha256(guardedPackage.sourceFile) }.getOrNull()
        if (!PackageMarkerPolicy.canMarkSynced(currentSha, guardedPackage.sha256, receiptSha)) {
            return@withMutation "ERR: accepted payload SHA does not match current package"
        }
        try {
            // The apply block runs on the .synced File but deletes the .failed sibling, so the
            // failed marker is removed before writeText runs. If the write then throws, neither
            // marker remains.
            File("${guardedPackage.sourceFile.absolutePath}.synced")
                .apply { File("${guardedPackage.sourceFile.absolutePath}.failed").delete() }
                .writeText(markerText, Charsets.UTF_8)
            null
        } catch (error: Exception) {
            "ERR: accepted but local marker failed (${error.javaClass.simpleName})"
        }
    }

    /**
     * An explicit review hashes and scans a single file with requireProofWithoutActiveZones set,
     * records the outcome through explicitReview, and stores the ledger. The hold store must
     * accept the write before any decision is returned.
     */
    fun reviewAndRescan(context: Context, file: File): PackagePrivacyDecision = PrivacyEgressCoordinator.withMutation {
        val appContext = context.applicationContext
        val readiness = ensureCurrentScanLocked(appContext)
        // Prefeature is not Unavailable, so toUnavailableDecision reports it as
        // privacy_guard_unavailable.
        if (readiness !is PrivacyGuardReadiness.Ready) return@withMutation readiness.toUnavailableDecision()
        val bytes = runCatching { file.readBytes() }.getOrNull()
            ?: return@withMutation PackagePrivacyDecision.GuardUnavailable("privacy_package_unreadable")
        // The hash and the scan use the same byte array, so the decision describes exactly the
        // bytes that were read.
        val sha = sha256(bytes)
        val scan = PackagePrivacyScanner.scan(bytes, readiness.zones, requireProofWithoutActiveZones = true)
        val updatedLedger = readiness.ledger.explicitReview(sha, scan)
        val stored = PrivacyHoldStore.write(appContext, updatedLedger)
        if (stored !is PrivacyHoldLoadState.Ready) {
            return@withMutation PackagePrivacyDecision.GuardUnavailable("privacy_hold_store_unavailable")
        }
        when (scan) {
            // The epoch is built from the stored digest and ledger, not from readiness. A later
            // withEgress therefore compares against the ledger as it stands after this write.
            PackagePrivacyScanResult.Safe -> PackagePrivacyDecision.Syncable(
                GuardedPackage.create(
                    file,
                    bytes,
                    GuardEpoch.enforced(readiness.zonePolicyEpoch, stored.digest, stored.ledger),
                ),
            )
            is PackagePrivacyScanResult.Unsafe -> PackagePrivacyDecision.Held(sha, scan.reason)
        }
    }

    /**
     * Records an EXPLICIT_LOCAL_ONLY hold keyed by the file's current content hash. Any other file
     * with identical bytes is held as well, while an edited file has a new hash and is not
     * covered.
     */
    fun keepLocalOnly(context: Context, file: File): PackagePrivacyDecision = PrivacyEgressCoordinator.withMutation {
        val appContext = context.applicationContext
        val readiness = ensureCurrentScanLocked(appContext)
        if (readiness !is PrivacyGuardReadiness.Ready) return@withMutation readiness.toUnavailableDecision()
        val sha = runCatching { PackageInventory.sha256(file) }.getOrNull()
            ?: return@withMutation PackagePrivacyDecision.GuardUnavailable("privacy_package_unreadable")
        val updated = readiness.ledger.recordHold(sha, PrivacyHoldReason.EXPLICIT_LOCAL_ONLY)
        if (PrivacyHoldStore.write(appContext, updated) !is PrivacyHoldLoadState.Ready) {
            return@withMutation PackagePrivacyDecision.GuardUnavailable("privacy_hold_store_unavailable")
        }
        PackagePrivacyDecision.Held(sha, PrivacyHoldReason.EXPLICIT_LOCAL_ONLY)
    }

    /**
     * The hash is taken before deletion because it cannot be computed afterwards. Markers are
     * removed first, and an absent file counts as deleted. The local cell index is cleaned only
     * when no file with the same hash remains. An unreadable file gives a null hash and skips all
     * ledger and index cleanup.
     */
    fun deletePackage(context: Context, file: File): Boolean = PrivacyEgressCoordinator.withMutation {
        val appContext = context.applicationContext
        val sha = runCatching { PackageInventory.sha256(file) }.getOrNull()
        File("${file.absolutePath}.synced").delete()
        File("${file.absolutePath}.failed").delete()
        val deleted = !file.exists() || file.delete()
        // removeHoldIfLastCopy returns true when another file still has this hash or when any
        // remaining file cannot be hashed; in either case the index entry is kept.
        if (deleted && sha != null && !removeHoldIfLastCopy(appContext, sha)) {
            val removal = LocalCellIndexStore.removePackage(appContext, sha)
            if (removal.success) {
                // After the entry is removed, the index is rebuilt by parsing every remaining
                // package file and migrating it.
                val repaired = allPackageFiles(appContext).map { LocalPackageRepository.parseFile(it) }
                LocalCellIndexStore.migrate(appContext, repaired)
            }
        }
        deleted
    }

    /**
     * Returns the files left after pruning. Only candidates whose hash is already present in
     * LocalCellIndexStore are deleted; the others are kept, and a warning is logged.
     */
    fun prunePackages(context: Context, keepOrdinary: Int): List<File> = PrivacyEgressCoordinator.withMutation {
        val appContext = context.applicationContext
        val readiness = ensureCurrentScanLocked(appContext)
        val all = allPackageFiles(appContext)
        val held = when (readiness) {
            is PrivacyGuardReadiness.Ready -> readiness.ledger.holds.keys
            is PrivacyGuardReadiness.Unavailable -> return@withMutation all
            // Prefeature has no ledger, so no hashes are passed as held.
            PrivacyGuardReadiness.Prefeature -> emptySet()
        }
        val candidates = PackageInventory.pruneCandidates(
            files = all,
            heldShas = held,
            keepOrdinary = keepOrdinary,
        )
        candidates.forEach { file ->
            val sha = runCatching { PackageInventory.sha256(file) }.getOrNull()
            // A file that cannot be hashed also lands in the deferred branch.
            if (sha != null && LocalCellIndexStore.containsPackage(appContext, sha)) {
                File("${file.absolutePath}.synced").delete()
                File("${file.absolutePath}.failed").delete()
                file.delete()
            } else {
                DiagnosticsLog.warn(
                    DiagnosticsSubsystem.MAP,
                    "package prune deferred reason=local_cell_index_incomplete",
                )
            }
        }
        // The directory is listed again so the result reflects only the deletions that took
        // effect; the return value of file.delete is not checked.
        allPackageFiles(appContext)
    }

    fun allPackageFiles(context: Context): List<File> =
        PackageInventory.all(File(context.filesDir, PACKAGE_DIRECTORY))

    /**
     * Each file goes through evaluate, so a hold may be recorded and a log line written as a side
     * effect. Each file also costs separate coordinator blocks.
     */
    fun syncableFiles(context: Context, files: List<File> = allPackageFiles(context)): List<File> =
        files.filter { file -> evaluate(context, file) is PackagePrivacyDecision.Syncable }

    fun historyDecision(context: Context, file: File): PackagePrivacyDecision = evaluate(context, file)

    /**
     * MIGRATE_PZ1 and ENFORCED both require Ready zones. When the ledger's status is READY and its
     * policy epoch and scanner version match, the hold store is loaded again to obtain a Ready
     * state with its digest. Otherwise the ledger is marked required, stored and rescanned. For
     * example, a stored zone epoch of 7 against a ledger scanned at epoch 6 triggers a full scan.
     */
    private fun ensureCurrentScanLocked(context: Context): PrivacyGuardReadiness {
        val snapshot = bootstrap(context)
        return when (snapshot.kind) {
            PrivacyBootstrapKind.PREFEATURE -> PrivacyGuardReadiness.Prefeature
            PrivacyBootstrapKind.UNAVAILABLE -> PrivacyGuardReadiness.Unavailable(snapshot.reasonCode)
            PrivacyBootstrapKind.MIGRATE_PZ1,
            PrivacyBootstrapKind.ENFORCED -> {
                val zoneState = snapshot.zoneState as? PrivacyZoneLoadState.Ready
                    ?: return PrivacyGuardReadiness.Unavailable("privacy_zone_store_unavailable")
                val ledger = when (val holds = snapshot.holdState) {
                    // A missing hold store is treated as an empty required ledger, which then goes
                    // down the rescan path.
                    PrivacyHoldLoadState.Missing -> PrivacyHoldLedger.emptyRequired()
                    is PrivacyHoldLoadState.Ready -> holds.ledger
                    is PrivacyHoldLoadState.Unavailable ->
                        return PrivacyGuardReadiness.Unavailable(holds.reasonCode)
                }
                if (
                    ledger.scanStatus == PrivacyScanStatus.READY &&
                    ledger.scannedPolicyEpoch == zoneState.policyEpoch &&
                    ledger.scannerPolicyVersion == PRIVACY_SCANNER_VERSION
                ) {
                    val ready = PrivacyHoldStore.load(context) as? PrivacyHoldLoadState.Ready
                        ?: return PrivacyGuardReadiness.Unavailable("privacy_hold_store_unavailable")
                    PrivacyGuardReadiness.Ready(
                        zones = zoneState.zones,
                        zonePolicyEpoch = zoneState.policyEpoch,
                        ledger = ready.ledger,
                        holdDigest = ready.digest,
                    )
                } else {
                    // The required mark is stored before scanLocked starts, and scanLocked stores
                    // the ledger again after markScanning.
                    val required = ledger.markRequired()
                    val stored = PrivacyHoldStore.write(context, required)
                    if (stored !is PrivacyHoldLoadState.Ready) {
                        PrivacyGuardReadiness.Unavailable("privacy_hold_store_unavailable")
                    } else {
                        scanLocked(context, zoneState, stored.ledger)
                    }
                }
            }
        }
    }

    /**
     * Stores the ledger in its scanning form first. With active zones, it reads, hashes and scans
     * every listed file and collects unsafe findings by hash. completeAutomaticScan then receives
     * the epoch, the scanner version, the hashes present, the findings and whether any zones are
     * active. Readiness is built only from a successful final write, so holdDigest matches what
     * was stored.
     */
    private fun scanLocked(
        context: Context,
        zoneState: PrivacyZoneLoadState.Ready,
        initialLedger: PrivacyHoldLedger,
    ): PrivacyGuardReadiness {
        val scanningLedger = initialLedger.markScanning()
        PrivacyHoldStore.write(context, scanningLedger).let { if (it !is PrivacyHoldLoadState.Ready) {
            return PrivacyGuardReadiness.Unavailable("privacy_hold_store_unavailable")
        } }
        // A sorted map gives the findings a fixed key order, and the linked set keeps the hashes
        // in listing order.
        val unsafeHolds = sortedMapOf<String, PrivacyHoldReason>()
        val allHashes = linkedSetOf<String>()
        if (zoneState.zones.isNotEmpty()) {
            for (file in allPackageFiles(context)) {
                val bytes = runCatching { file.readBytes() }.getOrNull()
                    ?: return PrivacyGuardReadiness.Unavailable("privacy_scan_package_unreadable")
                val sha = sha256(bytes)
                allHashes += sha
                val scan = PackagePrivacyScanner.scan(bytes, zoneState.zones)
                // Copies with identical bytes share a hash, so only the first reason found is
                // kept.
                if (scan is PackagePrivacyScanResult.Unsafe) unsafeHolds.putIfAbsent(sha, scan.reason)
            }
        } else {
            // Without zones nothing is scanned; existing holds are kept as examined.
            allHashes += scanningLedger.holds.keys
        }
        val complete = scanningLedger.completeAutomaticScan(
            policyEpoch = zoneState.policyEpoch,
            scannerVersion = PRIVACY_SCANNER_VERSION,
            presentPackageShas = allHashes,
            findings = unsafeHolds,
            activeZones = zoneState.zones.isNotEmpty(),
        )
        val stored = PrivacyHoldStore.write(context, complete)
        return if (stored is PrivacyHoldLoadState.Ready) {
            PrivacyGuardReadiness.Ready(zoneState.zones, zoneState.policyEpoch, stored.ledger, stored.digest)
        } else {
            PrivacyGuardReadiness.Unavailable("privacy_hold_store_unavailable")
        }
    }

    /**
     * Prefeature files become syncable with the PREFEATURE epoch, without hashing or scanning. For
     * Ready, an existing hold wins over any scan. A synchronous scan then covers files added since
     * the last full scan, and an unsafe result carries the epoch it was judged under.
     */
    private fun evaluateUnderLease(context: Context, file: File): ProvisionalDecision {
        val readiness = currentReadinessLocked(context)
        return when (readiness) {
            PrivacyGuardReadiness.Prefeature -> {
                val bytes = runCatching { file.readBytes() }.getOrNull()
                    ?: return ProvisionalDecision.Unavailable("privacy_package_unreadable")
                ProvisionalDecision.Syncable(GuardedPackage.create(file, bytes, GuardEpoch.PREFEATURE))
            }
            is PrivacyGuardReadiness.Unavailable ->
                ProvisionalDecision.Unavailable(readiness.reasonCode)
            is PrivacyGuardReadiness.Ready -> {
                val bytes = runCatching { file.readBytes() }.getOrNull()
                    ?: return ProvisionalDecision.Unavailable("privacy_package_unreadable")
                val sha = sha256(bytes)
                // The hold check comes before scanning, so a stored hold stays in force even if
                // the file would now scan clean.
                readiness.ledger.holds[sha]?.let { return ProvisionalDecision.Held(sha, it) }
                // With no zones, any unheld package is syncable.
                if (readiness.zones.isNotEmpty()) {
                    val synchronousScan = PackagePrivacyScanner.scan(bytes, readiness.zones)
                    if (synchronousScan is PackagePrivacyScanResult.Unsafe) {
                        return ProvisionalDecision.Unsafe(sha, synchronousScan.reason, readiness.guardEpoch)
                    }
                }
                ProvisionalDecision.Syncable(GuardedPackage.create(file, bytes, readiness.guardEpoch))
            }
        }
    }

    /**
     * Reads readiness again under mutation and writes the hold only if the epoch equals the one
     * seen under egress. It returns false when the guard is not Ready, when the epoch has moved,
     * or when the write fails, and evaluateInternal retries on false.
     */
    private fun recordHoldIfCurrent(context: Context, unsafe: ProvisionalDecision.Unsafe): Boolean {
        val readiness = currentReadinessLocked(context) as? PrivacyGuardReadiness.Ready ?: return false
        if (readiness.guardEpoch != unsafe.guardEpoch) return false
        return PrivacyHoldStore.write(
            context,
            readiness.ledger.recordHold(unsafe.sha256, unsafe.reason),
        ) is PrivacyHoldLoadState.Ready
    }

    /**
     * Unlike ensureCurrentScanLocked, this never writes. MIGRATE_PZ1 and a missing hold store both
     * count as unavailable, and a stale ledger gives privacy_scan_required. For example, a zone
     * epoch of 7, a ledger epoch of 7, matching scanner versions and READY status give Ready.
     */
    private fun currentReadinessLocked(context: Context): PrivacyGuardReadiness {
        val snapshot = bootstrap(context)
        if (snapshot.kind == PrivacyBootstrapKind.PREFEATURE) return PrivacyGuardReadiness.Prefeature
        if (snapshot.kind != PrivacyBootstrapKind.ENFORCED) {
            return PrivacyGuardReadiness.Unavailable(snapshot.reasonCode)
        }
        val zoneState = snapshot.zoneState as? PrivacyZoneLoadState.Ready
            ?: return PrivacyGuardReadiness.Unavailable("privacy_zone_store_unavailable")
        val holdState = snapshot.holdState as? PrivacyHoldLoadState.Ready
            ?: return PrivacyGuardReadiness.Unavailable("privacy_hold_store_unavailable")
        return if (
            holdState.ledger.scanStatus == PrivacyScanStatus.READY &&
            holdState.ledger.scannedPolicyEpoch == zoneState.policyEpoch &&
            holdState.ledger.scannerPolicyVersion == PRIVACY_SCANNER_VERSION
        ) {
            PrivacyGuardReadiness.Ready(
                zones = zoneState.zones,
                zonePolicyEpoch = zoneState.policyEpoch,
                ledger = holdState.ledger,
                holdDigest = holdState.digest,
            )
        } else {
            PrivacyGuardReadiness.Unavailable("privacy_scan_required")
        }
    }

    /**
     * Gives null when the guard is unavailable, so withEgress hands a null current epoch to the
     * block policy.
     */
    private fun currentGuardEpochLocked(context: Context): GuardEpoch? = when (
        val readiness = currentReadinessLocked(context)) {
        PrivacyGuardReadiness.Prefeature -> GuardEpoch.PREFEATURE
        is PrivacyGuardReadiness.Ready -> readiness.guardEpoch
        is PrivacyGuardReadiness.Unavailable -> null
    }

    /**
     * Returns whether a file with this hash still exists, dropping the hash's hold through
     * removeOrphan when the ledger is readable. The return inside map exits the whole function, so
     * a single unreadable file returns true and skips the ledger update. For example, deleting one
     * of two identical files leaves the hash in remainingHashes and returns true.
     */
    private fun removeHoldIfLastCopy(context: Context, sha: String): Boolean {
        // An unreadable package counts as a possible remaining copy.
        val remainingHashes = allPackageFiles(context).map { file ->
            runCatching { PackageInventory.sha256(file) }.getOrNull() ?: return true
        }.toSet()
        val loaded = PrivacyHoldStore.load(context) as? PrivacyHoldLoadState.Ready
        if (loaded != null) {
            val updated = loaded.ledger.removeOrphan(sha, remainingHashes)
            // Writes only when removeOrphan produced a different ledger; the write result is not
            // checked.
            if (updated != loaded.ledger) PrivacyHoldStore.write(context, updated)
        }
        return sha in remainingHashes
    }

    /**
     * Loads both stores once, reduces each to MISSING, READY or UNAVAILABLE, and lets
     * PrivacyBootstrapPolicy.decide choose the kind. The reason code prefers the zone store's
     * error, then the hold store's error. Otherwise it is privacy_storage_inconsistent when the
     * kind is UNAVAILABLE and privacy_guard_unavailable in all other cases. For example, Ready
     * zones with a missing ledger that decide maps to UNAVAILABLE yields
     * privacy_storage_inconsistent.
     */
    private fun bootstrap(context: Context): BootstrapSnapshot {
        val zoneState = PrivacyZoneStore.load(context)
        val holdState = PrivacyHoldStore.load(context)
        val zoneStored = when (zoneState) {
            PrivacyZoneLoadState.NotConfigured -> PrivacyStoredState.MISSING
            is PrivacyZoneLoadState.Ready -> PrivacyStoredState.READY
            is PrivacyZoneLoadState.Unavailable -> PrivacyStoredState.UNAVAILABLE
        }
        val holdStored = when (holdState) {
            PrivacyHoldLoadState.Missing -> PrivacyStoredState.MISSING
            is PrivacyHoldLoadState.Ready -> PrivacyStoredState.READY
            is PrivacyHoldLoadState.Unavailable -> PrivacyStoredState.UNAVAILABLE
        }
        // A null result from activationEvidence is passed to the policy as true.
        val zoneMarkerReadable = PrivacyZoneStore.activationEvidence() ?: true
        val holdMarkerReadable = PrivacyHoldStore.activationEvidence() ?: true
        val kind = PrivacyBootstrapPolicy.decide(
            zoneState = zoneStored,
            zoneActivationEvidence = zoneMarkerReadable,
            holdState = holdStored,
            holdActivationEvidence = holdMarkerReadable,
        )
        val reason = when (zoneState) {
            is PrivacyZoneLoadState.Unavailable -> zoneState.reasonCode
            else -> (holdState as? PrivacyHoldLoadState.Unavailable)?.reasonCode
                ?: if (kind == PrivacyBootstrapKind.UNAVAILABLE) {
                    "privacy_storage_inconsistent"
                } else {
                    "privacy_guard_unavailable"
                }
        }
        return BootstrapSnapshot(kind, zoneState, holdState, reason)
    }

    /**
     * Any readiness that is not Unavailable, in practice Prefeature at its call sites, maps to the
     * generic privacy_guard_unavailable code.
     */
    private fun PrivacyGuardReadiness.toUnavailableDecision(): PackagePrivacyDecision.GuardUnavailable {
        val reason = (this as? PrivacyGuardReadiness.Unavailable)?.reasonCode ?: "privacy_guard_unavailable"
        return PackagePrivacyDecision.GuardUnavailable(reason)
    }

    /**
     * Keeps the loaded states next to the chosen kind, so callers judge readiness from the same
     * load that produced the kind. reasonCode is always filled, even when the kind is not
     * UNAVAILABLE.
     */
    private data class BootstrapSnapshot(
        val kind: PrivacyBootstrapKind,
        val zoneState: PrivacyZoneLoadState,
        val holdState: PrivacyHoldLoadState,
        val reasonCode: String,
    )

    /**
     * Result computed under withEgress before anything is written. Unsafe is a finding that is not
     * yet stored and carries the epoch it was judged under, for the later comparison.
     */
    private sealed class ProvisionalDecision {
        data class Syncable(val guardedPackage: GuardedPackage) : ProvisionalDecision()
        data class Held(val sha256: String, val reason: PrivacyHoldReason) : ProvisionalDecision()
        data class Unsafe(
            val sha256: String,
            val reason: PrivacyHoldReason,
            val guardEpoch: GuardEpoch,
        ) : ProvisionalDecision()
        data class Unavailable(val reasonCode: String) : ProvisionalDecision()

        /**
         * Unsafe maps to Held in the same way as Held, since both describe a package that must not
         * leave the device.
         */
        fun toDecision(): PackagePrivacyDecision = when (this) {
            is Syncable -> PackagePrivacyDecision.Syncable(guardedPackage)
            is Held -> PackagePrivacyDecision.Held(sha256, reason)
            is Unsafe -> PackagePrivacyDecision.Held(sha256, reason)
            is Unavailable -> PackagePrivacyDecision.GuardUnavailable(reasonCode)
        }
    }
}
