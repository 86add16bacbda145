/*
 * Tracks which packages, keyed by lowercase hex SHA-256, are held for privacy reasons, plus the
 * scan status and the policy epoch and scanner version of the last completed scan. The ledger is
 * immutable: each operation returns either this same instance or a copy built by changedCopy,
 * which raises generation by one only when a field really changes. emptyRequired gives a REQUIRED
 * ledger at generation 0, and completeAutomaticScan is what records the policy identity and sets
 * READY.
 */
package com.obvovan.fieldmonitor

data class PrivacyHoldLedger(
    val scannedPolicyEpoch: String?,
    val scannerPolicyVersion: String?,
    val scanStatus: PrivacyScanStatus,
    val generation: Long,
    val holds: Map<String, PrivacyHoldReason>,
) {
    init {
        require(generation >= 0L)
        // Hold keys must be exactly 64 lowercase hex characters, and READY needs a non-blank epoch
        // and version, so a bad key or blank value throws from any copy.
        require(holds.keys.all(SHA256::matches))
        if (scanStatus == PrivacyScanStatus.READY) {
            require(!scannedPolicyEpoch.isNullOrBlank())
            require(!scannerPolicyVersion.isNullOrBlank())
        }
    }

    fun markRequired(): PrivacyHoldLedger = changedCopy(scanStatus = PrivacyScanStatus.REQUIRED)

    fun markScanning(): PrivacyHoldLedger = changedCopy(scanStatus = PrivacyScanStatus.SCANNING)

    /**
     * Keeps only holds for packages still present; with active zones, new
     * findings are added without replacing an existing hold.
     */
    fun completeAutomaticScan(
        policyEpoch: String,
        scannerVersion: String,
        presentPackageShas: Set<String>,
        findings: Map<String, PrivacyHoldReason>,
        activeZones: Boolean,
    ): PrivacyHoldLedger {
        val stillPresent = holds.filterKeys(presentPackageShas::contains).toMutableMap()
        if (activeZones) {
            // putIfAbsent keeps an existing reason, so a package already held as MALFORMED stays
            // MALFORMED even if the scan reports INTERSECTION. Findings are not filtered by
            // presentPackageShas.
            findings.toSortedMap().forEach { (sha, reason) -> stillPresent.putIfAbsent(sha, reason) }
        }
        return changedCopy(
            scannedPolicyEpoch = policyEpoch,
            scannerPolicyVersion = scannerVersion,
            scanStatus = PrivacyScanStatus.READY,
            holds = stillPresent.toSortedMap(),
        )
    }

    fun recordHold(sha256: String, reason: PrivacyHoldReason): PrivacyHoldLedger {
        require(SHA256.matches(sha256))
        // An identical hold returns this with generation unchanged, while a different reason
        // replaces the old one.
        if (holds[sha256] == reason) return this
        return changedCopy(holds = holds.toMutableMap().also { it[sha256] = reason }.toSortedMap())
    }

    fun explicitReview(sha256: String, result: PackagePrivacyScanResult): PrivacyHoldLedger =
        when (result) {
            PackagePrivacyScanResult.Safe ->
                changedCopy(holds = holds.filterKeys { it != sha256 }.toSortedMap())
            is PackagePrivacyScanResult.Unsafe -> recordHold(sha256, result.reason)
        }

    fun removeOrphan(sha256: String, remainingPackageShas: Set<String>): PrivacyHoldLedger {
        // Only drops a hold whose package is gone; otherwise nothing changes.
        if (sha256 in remainingPackageShas || sha256 !in holds) return this
        return changedCopy(holds = holds.filterKeys { it != sha256 }.toSortedMap())
    }

    private fun changedCopy(
        scannedPolicyEpoch: String? = this.scannedPolicyEpoch,
        scannerPolicyVersion: String? = this.scannerPolicyVersion,
        scanStatus: PrivacyScanStatus = this.scanStatus,
        holds: Map<String, PrivacyHoldReason> = this.holds,
    ): PrivacyHoldLedger {
        // Map equality compares contents, so a re-sorted but identical holds map counts as no
        // change. For example, removing a sha that is not held keeps generation as it was.
        if (
            scannedPolicyEpoch == this.scannedPolicyEpoch &&
            scannerPolicyVersion == this.scannerPolicyVersion &&
            scanStatus == this.scanStatus &&
            holds == this.holds
        ) return this
        return copy(
            scannedPolicyEpoch = scannedPolicyEpoch,
            scannerPolicyVersion = scannerPolicyVersion,
            scanStatus = scanStatus,
            generation = generation + 1,
            holds = holds,
        )
    }

    companion object {
        private val SHA256 = Regex("^[0-9a-f]{64}$")

        fun emptyRequired(): PrivacyHoldLedger =
            PrivacyHoldLedger(null, null, PrivacyScanStatus.REQUIRED, 0L, emptyMap())
    }
}
