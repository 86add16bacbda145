package com.obvovan.fieldmonitor

object PackageEgressPolicy {
    /** Returns a block reason when the guard is unavailable, its epoch changed, or the file bytes no longer match the scanned digest; null otherwise. */
    fun blockReason(
        currentFileSha: String?,
        guardedSha: String,
        currentGuardEpoch: GuardEpoch?,
        guardedEpoch: GuardEpoch,
    ): String? = when {
        // The first matching check wins, so guard problems are reported ahead of a changed digest.
        currentGuardEpoch == null -> "privacy_guard_unavailable"
        currentGuardEpoch != guardedEpoch -> "privacy_guard_epoch_changed"
        currentFileSha != guardedSha -> "privacy_package_changed"
        else -> null
    }
}
